package cysara.lang

import com.intellij.openapi.options.LanguageSettingsPages
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/** The colour and code style pages plugin.xml registers, as the settings dialog lists and builds them. */
class LanguageSettingsPagesTest {
    @Test
    fun `the Verilog colour and code style pages build`() {
        // The order of the pages is checked as well as their names.
        val pages = LanguageSettingsPages.configurables(null)
        assertEquals(listOf("Color Scheme › Verilog", "Code Style › Verilog/SystemVerilog"), pages.map { it.getDisplayName() })
        // Each page's component must build; its display name labels a failure.
        pages.forEach { assertNotNull(it.createComponent(), it.getDisplayName()) }
    }
}
