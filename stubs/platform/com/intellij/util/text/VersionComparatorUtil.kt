// Stand-in for the IntelliJ Platform: compares version strings such as 1.2.10 and 1.2.9-beta part by part:
// numbers as numbers, a missing number as 0, and a release above a version with a word after it.
package com.intellij.util.text

object VersionComparatorUtil {
    private val PART = Regex("\\d+|[a-zA-Z]+")

    @JvmStatic
    fun compare(v1: String?, v2: String?): Int {
        val a = PART.findAll(v1.orEmpty()).map { it.value }.toList()
        val b = PART.findAll(v2.orEmpty()).map { it.value }.toList()
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrNull(i)
            val y = b.getOrNull(i)
            val c = when {
                x?.first()?.isDigit() != false && y?.first()?.isDigit() != false ->
                    (x?.toBigInteger() ?: java.math.BigInteger.ZERO).compareTo(y?.toBigInteger() ?: java.math.BigInteger.ZERO)
                x == null -> 1 // 1.0 against 1.0-beta: the release is newer
                y == null -> -1
                x.first().isDigit() -> 1
                y.first().isDigit() -> -1
                else -> x.compareTo(y, ignoreCase = true)
            }
            if (c != 0) return c
        }
        return 0
    }
}
