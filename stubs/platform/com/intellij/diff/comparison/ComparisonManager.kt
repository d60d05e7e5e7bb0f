// Stand-in for the IntelliJ Platform: compares two texts line by line (longest common subsequence of the lines
// between the common head and tail; a very long middle counts as one changed run).
package com.intellij.diff.comparison

import com.intellij.diff.fragments.LineFragment
import com.intellij.openapi.progress.ProgressIndicator

/** Stand-in for the IntelliJ Platform: how whitespace counts; the stand-in compares lines as they are. */
enum class ComparisonPolicy { DEFAULT, TRIM_WHITESPACES, IGNORE_WHITESPACES }

class ComparisonManager private constructor() {
    fun compareLines(text1: CharSequence, text2: CharSequence, policy: ComparisonPolicy, indicator: ProgressIndicator): List<LineFragment> {
        val a = lines(text1, policy)
        val b = lines(text2, policy)
        var head = 0
        while (head < a.size && head < b.size && a[head] == b[head]) head++
        var tail = 0
        while (tail < a.size - head && tail < b.size - head && a[a.size - 1 - tail] == b[b.size - 1 - tail]) tail++
        val n = a.size - head - tail
        val m = b.size - head - tail
        if (n == 0 && m == 0) return emptyList()
        if (n == 0 || m == 0 || n.toLong() * m > MAX_CELLS) return listOf(LineFragment(head, head + n, head, head + m))
        // lcs[i][j]: the longest common subsequence of a[head+i..] and b[head+j..].
        val lcs = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) {
            indicator.checkCanceled()
            for (j in m - 1 downTo 0) {
                lcs[i][j] = if (a[head + i] == b[head + j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
            }
        }
        val fragments = mutableListOf<LineFragment>()
        var i = 0
        var j = 0
        var start1 = -1
        var start2 = -1
        fun close() {
            if (start1 >= 0) fragments += LineFragment(head + start1, head + i, head + start2, head + j)
            start1 = -1
        }
        while (i < n || j < m) {
            when {
                i < n && j < m && a[head + i] == b[head + j] -> { close(); i++; j++ }
                j < m && (i == n || lcs[i][j + 1] >= lcs[i + 1][j]) -> { if (start1 < 0) { start1 = i; start2 = j }; j++ }
                else -> { if (start1 < 0) { start1 = i; start2 = j }; i++ }
            }
        }
        close()
        return fragments
    }

    private fun lines(text: CharSequence, policy: ComparisonPolicy): List<String> {
        val lines = if (text.isEmpty()) emptyList() else text.toString().split('\n')
        return when (policy) {
            ComparisonPolicy.DEFAULT -> lines
            ComparisonPolicy.TRIM_WHITESPACES -> lines.map { it.trim() }
            ComparisonPolicy.IGNORE_WHITESPACES -> lines.map { it.filterNot(Char::isWhitespace) }
        }
    }

    companion object {
        private const val MAX_CELLS = 4_000_000L
        private val instance = ComparisonManager()

        @JvmStatic
        fun getInstance(): ComparisonManager = instance
    }
}
