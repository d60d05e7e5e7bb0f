/*
 * Registers the Verilog code style with the IDE: it creates the custom settings object, sets
 * defaults, picks which standard and custom options each tab shows, gives a sample for the
 * preview, and builds the settings page. customizeSettings handles the indent, blank lines and
 * wrapping types, and createConfigurable adds exactly those three tabs. The custom options are
 * bound by field name to VerilogCodeStyleSettings, so the strings passed to showOption must match
 * that class's fields.
 */
package cysara.lang.format

import com.intellij.application.options.CodeStyleAbstractConfigurable
import com.intellij.application.options.CodeStyleAbstractPanel
import com.intellij.application.options.IndentOptionsEditor
import com.intellij.application.options.TabbedLanguageCodeStylePanel
import com.intellij.psi.codeStyle.CodeStyleConfigurable
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsCustomizable
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.codeStyle.LanguageCodeStyleSettingsProvider
import cysara.CysaraBundle
import cysara.lang.VerilogLanguage

class VerilogLanguageCodeStyleSettingsProvider : LanguageCodeStyleSettingsProvider() {
    override fun getLanguage() = VerilogLanguage

    /**
     * One custom settings object is created for each CodeStyleSettings container, and the custom
     * options shown in customizeSettings read and write its fields.
     */
    override fun createCustomSettings(settings: CodeStyleSettings): VerilogCodeStyleSettings =
        VerilogCodeStyleSettings(settings)

    override fun customizeDefaults(
        commonSettings: CommonCodeStyleSettings,
        indentOptions: CommonCodeStyleSettings.IndentOptions,
    ) {
        // With these defaults each nesting level adds four spaces and tabs are not inserted, so a
        // block two levels deep starts at column 8.
        indentOptions.INDENT_SIZE = 4
        indentOptions.CONTINUATION_INDENT_SIZE = 4
        indentOptions.TAB_SIZE = 4
        indentOptions.USE_TAB_CHARACTER = false
        commonSettings.KEEP_BLANK_LINES_IN_CODE = 2
    }

    /**
     * Without an IndentOptionsEditor the indent tab has no controls; customizeSettings then limits
     * it to the three options listed there.
     */
    override fun getIndentOptionsEditor() = IndentOptionsEditor()

    override fun customizeSettings(
        consumer: CodeStyleSettingsCustomizable,
        settingsType: SettingsType,
    ) {
        // Any other settings type, such as spaces, falls to the empty branch and shows nothing,
        // which matches the tabs added in createConfigurable.
        when (settingsType) {
            SettingsType.INDENT_SETTINGS -> consumer.showStandardOptions(
                "INDENT_SIZE", "USE_TAB_CHARACTER", "TAB_SIZE",
            )
            SettingsType.BLANK_LINES_SETTINGS -> consumer.showStandardOptions(
                "KEEP_BLANK_LINES_IN_CODE",
            )
            SettingsType.WRAPPING_AND_BRACES_SETTINGS -> {
                // Each group title is looked up once and passed to several options, so the options
                // sharing a title appear under one heading.
                val indent = CysaraBundle.message("codestyle.group.indent")
                val align = CysaraBundle.message("codestyle.group.align")
                showOption(consumer, "INDENT_CASE_ITEMS", "codestyle.indent.case.items", indent)
                showOption(consumer, "DIRECTIVES_AT_COLUMN_ZERO", "codestyle.directives.column.zero", indent)
                showOption(consumer, "ALIGN_DECLARATIONS", "codestyle.align.declarations", align)
                showOption(consumer, "ALIGN_ASSIGNMENTS", "codestyle.align.assignments", align)
                showOption(consumer, "ALIGN_PORT_CONNECTIONS", "codestyle.align.port.connections", align)
                showOption(consumer, "ALIGN_PARAMETERS", "codestyle.align.parameters", align)
                showOption(consumer, "ALIGN_TRAILING_COMMENTS", "codestyle.align.trailing.comments", align)
            }
            else -> {}
        }
    }

    /**
     * Looks up the label for the option under key in CysaraBundle and binds it to field of
     * VerilogCodeStyleSettings.
     */
    private fun showOption(
        consumer: CodeStyleSettingsCustomizable,
        field: String,
        key: String,
        group: String,
    ) {
        consumer.showCustomOption(
            VerilogCodeStyleSettings::class.java,
            field,
            CysaraBundle.message(key),
            group,
        )
    }

    /**
     * The sample has no indentation and unaligned operators and comments, so the preview shows the
     * effect of each option. ${'$'} produces a literal dollar sign, because $display would
     * otherwise be read as a Kotlin string template. trimIndent strips the common leading
     * whitespace, so every sample line starts at column zero.
     */
    override fun getCodeSample(settingsType: SettingsType): String = """
        `timescale 1ns/1ps
        module counter #(
        parameter integer WIDTH = 8, // counter width
        parameter integer STEP = 1 // increment
        ) (
        input wire clk,
        input wire rst_n,
        output reg [WIDTH-1:0] count
        );
        wire [WIDTH-1:0] next = count+STEP;
        assign done=(count==0);
        always @(posedge clk or negedge rst_n)
        if(!rst_n) count<=0;
        else begin
        count<=next;
        flag<=1'b0;
        end
        `ifdef SIMULATION
        always @(posedge clk) begin
        case(count)
        0: ${'$'}display("zero");
        1:
        ${'$'}display("one");
        default: ;
        endcase
        end
        `endif
        sub u_sub (
        .clk(clk),
        .value(count)
        );
        endmodule
    """.trimIndent()

    /**
     * The page title comes from getConfigurableDisplayName, so it is the language's display name.
     */
    override fun createConfigurable(
        baseSettings: CodeStyleSettings,
        modelSettings: CodeStyleSettings,
    ): CodeStyleConfigurable =
        object : CodeStyleAbstractConfigurable(baseSettings, modelSettings, getConfigurableDisplayName()) {
            override fun createPanel(settings: CodeStyleSettings): CodeStyleAbstractPanel =
                object : TabbedLanguageCodeStylePanel(VerilogLanguage, currentSettings, settings) {
                    override fun initTabs(settings: CodeStyleSettings) {
                        addIndentOptionsTab(settings)
                        addBlankLinesTab(settings)
                        addWrappingAndBracesTab(settings)
                    }
                }
        }

    override fun getConfigurableDisplayName(): String = VerilogLanguage.displayName
}
