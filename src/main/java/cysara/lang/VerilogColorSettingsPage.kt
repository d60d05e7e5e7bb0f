/*
 * Builds the Verilog colour scheme page from four parts: the attribute keys users can restyle, the
 * file icon, the lexical highlighter for the preview, and a sample module as demo text. No extra
 * highlighting tags are mapped, so the highlighter alone colours the preview.
 */
package cysara.lang

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage

import javax.swing.Icon

/**
 * The "Settings → Editor → Color Scheme → Verilog" page.
 */
class VerilogColorSettingsPage : ColorSettingsPage {

    /**
     * A `//` in a display name groups entries into folders, so "Comments//Line comment" appears as
     * Line comment under Comments. A key missing from this array cannot be restyled here. The
     * module name through function/task entries are the keys VerilogAnnotator applies.
     */
    private val descriptors = arrayOf(
        AttributesDescriptor("Keyword", VerilogColors.KEYWORD),
        AttributesDescriptor("Identifier", VerilogColors.IDENTIFIER),
        AttributesDescriptor("Number", VerilogColors.NUMBER),
        AttributesDescriptor("String", VerilogColors.STRING),
        AttributesDescriptor("Comments//Line comment", VerilogColors.LINE_COMMENT),
        AttributesDescriptor("Comments//Block comment", VerilogColors.BLOCK_COMMENT),
        AttributesDescriptor("System task/function", VerilogColors.SYSTEM),
        AttributesDescriptor("Compiler directive / macro", VerilogColors.DIRECTIVE),
        AttributesDescriptor("Operator", VerilogColors.OPERATOR),
        AttributesDescriptor("Braces and Operators//Parentheses", VerilogColors.PARENTHESES),
        AttributesDescriptor("Braces and Operators//Brackets", VerilogColors.BRACKETS),
        AttributesDescriptor("Braces and Operators//Braces", VerilogColors.BRACES),
        AttributesDescriptor("Braces and Operators//Semicolon", VerilogColors.SEMICOLON),
        AttributesDescriptor("Braces and Operators//Comma", VerilogColors.COMMA),
        AttributesDescriptor("Braces and Operators//Dot", VerilogColors.DOT),
        AttributesDescriptor("Module name", VerilogColors.MODULE_NAME),
        AttributesDescriptor("Instance name", VerilogColors.INSTANCE_NAME),
        AttributesDescriptor("Port", VerilogColors.PORT),
        AttributesDescriptor("Parameter", VerilogColors.PARAMETER),
        AttributesDescriptor("Function/task", VerilogColors.SUBROUTINE),
        AttributesDescriptor("Bad character", VerilogColors.BAD_CHARACTER),
    )

    override fun getIcon(): Icon = CysaraIcons.Verilog

    override fun getHighlighter(): VerilogSyntaxHighlighter = VerilogSyntaxHighlighter()

    /**
     * The sample covers a directive, line and block comments, a parameter, ports, an instance with
     * a parameter override, numeric literals and a system task. `${'$'}` produces a literal dollar
     * sign, because a bare `$display` inside a Kotlin raw string would be read as a template.
     * trimIndent strips the shared leading indentation.
     */
    override fun getDemoText(): String = """
        `timescale 1ns/1ps
        // KNOW N2121 FPGA: 27 MHz oscillator, active-low onboard LED.
        module top #(
            parameter integer WIDTH = 24
        ) (
            input wire clk,
            output wire led
        );
            reg [WIDTH-1:0] counter = 0;
            /* free-running counter */
            always @(posedge clk)
                counter <= counter + 1'b1;
            assign led = ~counter[WIDTH-1];
            sub #(.N(8'hFF)) u_sub (.clk(clk));
            initial ${'$'}display("start");
        endmodule
    """.trimIndent()

    override fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey>? = null

    override fun getAttributeDescriptors(): Array<AttributesDescriptor> = descriptors

    /**
     * No plain colour descriptors are offered, so only the text attributes listed above can be
     * configured.
     */
    override fun getColorDescriptors(): Array<ColorDescriptor> = ColorDescriptor.EMPTY_ARRAY

    override fun getDisplayName(): String = "Verilog"
}
