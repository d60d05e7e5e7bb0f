// Stand-in for the IntelliJ Platform: a build number such as IC-243.12818, a product code and numbers.
package com.intellij.openapi.util

class BuildNumber(val productCode: String, vararg components: Int) {
    val components: IntArray = components.copyOf()

    fun asString(): String = (if (productCode.isNotEmpty()) "$productCode-" else "") + components.joinToString(".")

    /** The same numbers without the product code, e.g. 243.12818. */
    fun withoutProductCode(): BuildNumber = BuildNumber("", *components)

    override fun toString(): String = asString()
}
