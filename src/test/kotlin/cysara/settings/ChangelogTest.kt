/*
 * Checks the bundled changelog against the version in plugin.xml, then Changelog.parse, between
 * and html on a small text.
 */
package cysara.settings

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** What's New shows the bundled changelog's entries from after the last seen version up to this one. */
class ChangelogTest {
    @Test
    fun `the bundled changelog has this version's entry, and an update shows only the newer entries`() {
        val bundled = Changelog.parse(javaClass.getResource("/cysara/CHANGELOG.md")!!.readText())
        val version = Regex("<version>(.+?)</version>").find(javaClass.getResource("/META-INF/plugin.xml")!!.readText())!!.groupValues[1]
        assertTrue(bundled.any { it.version == version && it.body.any { line -> line.startsWith("- ") } })

        val entries = Changelog.parse("## 0.3.0\n- c\n## Unreleased\n- u\n## 0.2.10\n### Fixed\n- b\n## 0.2.9\n- a\n")
        // The Unreleased heading gives no entry; the others keep their written order.
        assertEquals(listOf("0.3.0", "0.2.10", "0.2.9"), entries.map { it.version })
        // From 0.2.9 to 0.3.0, 0.2.9 itself is left out and 0.2.10 counts as newer than 0.2.9, so
        // versions compare by number, not as text.
        assertEquals(listOf("0.3.0", "0.2.10"), Changelog.between(entries, "0.2.9", "0.3.0").map { it.version })
        assertEquals("<h2>0.2.10</h2><h3>Fixed</h3><ul><li>b</li></ul>", Changelog.html(listOf(entries[1])))
    }
}
