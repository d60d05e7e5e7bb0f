/*
 * Groups two token strings with the computer a lab activation registered.
 */
package cysara.license

data class LabActivation(
    val labToken: String,
    val token: String,
    val computer: LabComputer,
)
