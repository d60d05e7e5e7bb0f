// Stand-in for the IntelliJ Platform: a build number such as IC-243.12818, a product code and numbers.
package com.intellij.openapi.util

class BuildNumber(val productCode: String, vararg components: Int) : Comparable<BuildNumber> {
    val components: IntArray = components.copyOf()

    fun asString(): String = (if (productCode.isNotEmpty()) "$productCode-" else "") + components.joinToString(".")

    /** The same numbers without the product code, e.g. 243.12818. */
    fun withoutProductCode(): BuildNumber = BuildNumber("", *components)

    override fun compareTo(other: BuildNumber): Int {
        for (i in 0 until maxOf(components.size, other.components.size)) {
            val c = components.getOrElse(i) { 0 }.compareTo(other.components.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    override fun equals(other: Any?): Boolean =
        other is BuildNumber && productCode == other.productCode && components.contentEquals(other.components)

    override fun hashCode(): Int = productCode.hashCode() * 31 + components.contentHashCode()

    override fun toString(): String = asString()

    companion object {
        /** Parses "IC-243.12818" or "243.12818"; null when it is not a build number. */
        @JvmStatic
        fun fromString(text: String?): BuildNumber? {
            val value = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val code = value.substringBefore('-', "").takeIf { value.contains('-') }.orEmpty()
            val numbers = value.removePrefix(if (code.isNotEmpty()) "$code-" else "").split('.')
                .map { it.toIntOrNull() ?: return null }
            return BuildNumber(code, *numbers.toIntArray())
        }
    }
}
