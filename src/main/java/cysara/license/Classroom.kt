/*
 * Value type holding a classroom's id and name, plus an organization that may be null.
 */
package cysara.license

data class Classroom(val id: String, val name: String, val organization: String?)
