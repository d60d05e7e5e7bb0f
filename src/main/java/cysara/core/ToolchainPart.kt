package cysara.core

/**
 * The fixed set of toolchain parts, each with the executables it provides.
 */
enum class ToolchainPart(val label: String, val tools: List<String>) {
    /**
     * Each tool name should appear in only one part, because forTool returns the first part in
     * declaration order that lists it.
     */
    VERILATOR("Verilator", listOf("verilator")),

    YOWASP("YoWASP", listOf("yosys", "nextpnr-himbaechel", "gowin_pack")),

    OPENFPGALOADER("openFPGALoader", listOf("openFPGALoader"));

    /**
     * Lookup is by exact, case-sensitive tool name.
     */
    companion object {
        /** The part providing [tool], or null if no part lists it. */
        fun forTool(tool: String): ToolchainPart? = entries.firstOrNull { tool in it.tools }
    }
}
