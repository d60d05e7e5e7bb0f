package cysara.settings

import com.intellij.util.text.VersionComparatorUtil

/**
 * CYSARA Coder changelog model.
 *
 * Parses CHANGELOG.md into `## <version>` sections, selects a version range
 * and renders the selected sections as HTML.
 */
object Changelog {

    data class Entry(val version: String, val title: String, val body: List<String>)

    /**
     * Parse the repository CHANGELOG.md format:
     *
     * ```
     * ## 1.2.3
     * ### Added
     * - text
     * ```
     *
     * Sections whose heading does not start with a version number are skipped.
     */
    fun parse(text: String): List<Entry> {
        val entries = mutableListOf<Entry>()
        /**
         * Version and full heading of the section being collected. It is null before the first
         * heading and inside non-version headings, so those lines are dropped.
         */
        var current: Pair<String, String>? = null
        var body = mutableListOf<String>()

        fun flush() {
            // The body is reset even when nothing is emitted, so lines of a skipped section never
            // join the next entry.
            current?.let { (v, t) -> entries += Entry(v, t, body.toList()) }
            body = mutableListOf()
        }

        for (line in text.lines()) {
            when {
                line.startsWith("## ") -> {
                    flush()
                    val header = line.removePrefix("## ").trim()
                    // "## 1.2.3 - Fixes" gives version "1.2.3" and title "1.2.3 - Fixes"; "##
                    // Unreleased" gives no match.
                    val verMatch = VERSION.find(header)
                    current = verMatch?.value?.let { it to header }
                }
                current != null -> body += line
            }
        }
        /**
         * Emits the last section, which no following heading closes.
         */
        flush()
        return entries
    }

    /**
     * Anchored at the start, so a heading like "v1.2" is not treated as a version.
     */
    private val VERSION = Regex("^\\d+(\\.\\d+)*")

    /**
     * Entries with `after < version <= upTo`, newest first.
     * `after = null` keeps every entry up to and including `upTo`.
     * Versions are compared with IntelliJ's VersionComparatorUtil.
     */
    fun between(entries: List<Entry>, after: String?, upTo: String): List<Entry> {
        return entries
            .filter { entry ->
                val notAfterUpTo = VersionComparatorUtil.compare(entry.version, upTo) <= 0
                if (!notAfterUpTo) return@filter false
                if (after == null) true else VersionComparatorUtil.compare(entry.version, after) > 0
            }
            .sortedWith { a, b -> VersionComparatorUtil.compare(b.version, a.version) }
    }

    /**
     * Render entries to HTML: section titles, `###` subheadings, bulleted lists and paragraphs.
     */
    fun html(entries: List<Entry>): String = buildString {
        for (e in entries) {
            append("<h2>").append(escape(e.title)).append("</h2>")
            // List state is per entry, and the list is closed at the end of each entry so a <ul>
            // never spans two sections.
            var inList = false
            fun closeList() {
                if (inList) {
                    append("</ul>")
                    inList = false
                }
            }
            for (raw in e.body) {
                val line = raw.trim()
                when {
                    // A blank line ends the list, so bullets separated by a blank line become two
                    // lists.
                    line.isEmpty() -> closeList()
                    line.startsWith("### ") -> {
                        closeList()
                        append("<h3>").append(inline(line.removePrefix("### "))).append("</h3>")
                    }
                    line.startsWith("- ") || line.startsWith("* ") -> {
                        if (!inList) {
                            append("<ul>")
                            inList = true
                        }
                        // Both markers are two characters long, so this drops the marker and its
                        // space.
                        append("<li>").append(inline(line.substring(2))).append("</li>")
                    }
                    else -> {
                        closeList()
                        append("<p>").append(inline(line)).append("</p>")
                    }
                }
            }
            closeList()
        }
    }

    // `code` -> <code>; **bold** -> <b>, others HTML-escape.
    private fun inline(s: String): String = escape(s)
        .replace(Regex("\\*\\*(.+?)\\*\\*"), "<b>$1</b>")
        .replace(Regex("`(.+?)`"), "<code>$1</code>")

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped again.
     */
    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
