/*
 * Defines the token types a Verilog/SystemVerilog lexer can emit, along with the keyword
 * vocabulary grouped by role. The keyword text block is split on whitespace into names. Each name
 * gets one VerilogTokenType in a private map, and that map backs the keyword lookups and the
 * KEYWORDS set. Block structure is kept as opener/closer string pairs, and an opener map and a
 * closer set are derived from them for matching checks. Object properties initialize top to
 * bottom, so each derived value must stay below the values it reads.
 */
package cysara.lang

import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet
import kotlin.jvm.JvmField

/**
 * Every token type the Verilog / SystemVerilog lexer can emit, plus the
 * language vocabulary (keyword list, block structure).
 */
object VerilogTokens {

    // --- lexical tokens -------------------------------------------------

    @JvmField val LINE_COMMENT = VerilogTokenType("LINE_COMMENT")      // // ...
    @JvmField val BLOCK_COMMENT = VerilogTokenType("BLOCK_COMMENT")     // /* ... */
    @JvmField val STRING = VerilogTokenType("STRING")                  // "..."
    @JvmField val NUMBER = VerilogTokenType("NUMBER")                  // 42, 8'hFF, 1.5
    @JvmField val IDENTIFIER = VerilogTokenType("IDENTIFIER")          // foo, _bar$1
    @JvmField val SYSTEM_IDENTIFIER = VerilogTokenType("SYSTEM_IDENTIFIER") // $display
    @JvmField val DIRECTIVE = VerilogTokenType("DIRECTIVE")            // `define, `timescale
    /**
     * Punctuation types pass their literal text as the name given to VerilogTokenType, unlike the
     * named token kinds above.
     */
    @JvmField val LPAREN = VerilogTokenType("(")
    @JvmField val RPAREN = VerilogTokenType(")")
    @JvmField val LBRACKET = VerilogTokenType("[")
    @JvmField val RBRACKET = VerilogTokenType("]")
    @JvmField val LBRACE = VerilogTokenType("{")
    @JvmField val RBRACE = VerilogTokenType("}")
    @JvmField val SEMICOLON = VerilogTokenType(";")
    @JvmField val COMMA = VerilogTokenType(",")
    @JvmField val DOT = VerilogTokenType(".")
    @JvmField val HASH = VerilogTokenType("#")
    @JvmField val AT = VerilogTokenType("@")
    @JvmField val EQ = VerilogTokenType("=")
    @JvmField val COLON = VerilogTokenType(":")
    /**
     * The two-character scope operator has its own type, separate from COLON, so code reading
     * tokens can tell "::" apart from a single colon without looking at the text.
     */
    @JvmField val SCOPE = VerilogTokenType("::")
    /**
     * Catch-all type shared by every operator not listed above, so telling two such operators
     * apart needs the token text.
     */
    @JvmField val OPERATOR = VerilogTokenType("OPERATOR")              // any other operator
    /**
     * Reuses the platform's shared bad-character type instead of a VerilogTokenType, which is why
     * its declared type is IElementType.
     */
    @JvmField val BAD_CHARACTER: IElementType = TokenType.BAD_CHARACTER

    // --- keywords -------------------------------------------------------

    /** Verilog-2005 + SystemVerilog keywords, lower-case. */
    val keywordNames: List<String> = """
        accept_on alias always always_comb always_ff always_latch and assert
        assign assume automatic before begin bind bins binsof bit break buf
        bufif0 bufif1 byte case casex casez cell chandle checker class clocking
        cmos config const constraint context continue cover covergroup coverpoint
        cross deassign default defparam design disable dist do edge else end
        endcase endchecker endclass endclocking endconfig endfunction endgenerate
        endgroup endinterface endmodule endpackage endprimitive endprogram endproperty
        endspecify endsequence endtable endtask enum event eventually expect export
        extends extern final first_match for force foreach forever fork forkjoin
        function generate genvar global highz0 highz1 if iff ifnone ignore_bins
        illegal_bins implements implies import incdir include initial inout input
        inside instance int integer interconnect interface intersect join join_any
        join_none large let liblist library local localparam logic longint
        macromodule matches medium modport module nand negedge nettype new nexttime
        nmos nor noshowcancelled not notif0 notif1 null or output package packed
        parameter pmos posedge primitive priority program property protected
        pull0 pull1 pulldown pullup pulsestyle_ondetect pulsestyle_onevent
        pure rand randc randcase randsequence rcmos real realtime ref reg reject_on
        release repeat restrict return rnmos rpmos rtran rtranif0 rtranif1
        s_always s_eventually s_nexttime s_until s_until_with scalared sequence
        shortint shortreal showcancelled signed small soft solve specify specparam
        static string strong strong0 strong1 struct super supply0 supply1
        sync_accept_on sync_reject_on table tagged task this throughout time
        timeprecision timeunit tran tranif0 tranif1 tri tri0 tri1 triand trior
        trireg type typedef union unique unique0 unsigned until until_with untyped
        use uwire var vectored virtual void wait wait_order wand weak weak0 weak1
        while wildcard wire with within wor xnor xor
    """.trim().split(Regex("\\s+"))

    /**
     * Builds one VerilogTokenType per keyword name when the object initializes, so every lookup
     * for the same word returns the same instance. The type's name is the keyword itself, e.g.
     * "endmodule".
     */
    private val keywordTypes: Map<String, VerilogTokenType> =
        keywordNames.associateWith { VerilogTokenType(it) }

    /**
     * Exact, case-sensitive match: "Module" returns null. The toString call is needed because the
     * map keys are Strings, and a CharSequence of another class would not compare equal to them.
     */
    fun keyword(text: CharSequence): VerilogTokenType? = keywordTypes[text.toString()]
    /**
     * Meant for names already known to be keywords; getValue throws NoSuchElementException on an
     * unknown name instead of returning null.
     */
    fun kw(name: String): VerilogTokenType = keywordTypes.getValue(name)

    /**
     * Reads keywordTypes, so it has to stay declared after that map. It holds every keyword type
     * and no other token type.
     */
    @JvmField val KEYWORDS: TokenSet = TokenSet.create(*keywordTypes.values.toTypedArray())
    @JvmField val COMMENTS: TokenSet = TokenSet.create(LINE_COMMENT, BLOCK_COMMENT)
    @JvmField val STRINGS: TokenSet = TokenSet.create(STRING)
    /**
     * Holds only IDENTIFIER; SYSTEM_IDENTIFIER and DIRECTIVE are left out of this set.
     */
    @JvmField val IDENTIFIERS: TokenSet = TokenSet.create(IDENTIFIER)

    // --- language structure --------------------------------------------

    /** Declarations that open a module-like scope. */
    val moduleKeywords = setOf(
        "module", "macromodule", "interface", "program", "package",
        "primitive", "checker",
    )

    /** Terminators matching [moduleKeywords]. */
    val moduleEnd = setOf(
        "endmodule", "endinterface", "endprogram", "endpackage",
        "endprimitive", "endchecker",
    )

    /** Port direction / net keywords. */
    val portDirections = setOf("input", "output", "inout", "ref")
    /**
     * This set, like variableTypes and parameterKeywords, holds plain Strings that are compared
     * with token text, not with token types. All of them are merged into declarationStarts.
     */
    val netTypes = setOf(
        "wire", "tri", "tri0", "tri1", "triand", "trior", "trireg",
        "wand", "wor", "supply0", "supply1", "uwire", "interconnect",
    )
    val variableTypes = setOf(
        "reg", "logic", "bit", "byte", "shortint", "int", "longint", "integer",
        "time", "real", "realtime", "shortreal", "string", "chandle", "event",
        "var", "genvar",
    )
    val parameterKeywords = setOf("parameter", "localparam", "specparam")

    /** `function` / `task` scope openers. */
    val subroutineKeywords = setOf("function", "task")

    /** Keywords that may begin a declaration at module scope. */
    val declarationStarts = portDirections + netTypes + variableTypes +
        parameterKeywords + setOf("typedef")

    /** Block-opening keyword → expected closing keyword. */
    val blockPairs: List<Pair<String, String>> = listOf(
        "begin" to "end",
        "case" to "endcase",
        "casex" to "endcase",
        "casez" to "endcase",
        "randcase" to "endcase",
        "module" to "endmodule",
        "macromodule" to "endmodule",
        "interface" to "endinterface",
        "package" to "endpackage",
        "program" to "endprogram",
        "function" to "endfunction",
        "task" to "endtask",
        "generate" to "endgenerate",
        "fork" to "join",
        "class" to "endclass",
        "specify" to "endspecify",
        "covergroup" to "endgroup",
        "property" to "endproperty",
        "sequence" to "endsequence",
        "primitive" to "endprimitive",
        "table" to "endtable",
        "clocking" to "endclocking",
        "config" to "endconfig",
    )

    /**
     * Each opener appears once in blockPairs, so toMap drops nothing. Several openers share a
     * closer: case, casex, casez and randcase all map to "endcase". closesBlock reads this map
     * and, for fork, also accepts any closer starting with "join". So fork with "join_none" is
     * true even though the map holds only "join".
     */
    val blockOpeners: Map<String, String> = blockPairs.toMap()

    /** Every closing keyword that can end a block. */
    val blockClosers: Set<String> = blockPairs.map { it.second }.toSet() +
        setOf("join_any", "join_none")

    /** True when [open] and [close] form a plausible begin/end pair. */
    fun closesBlock(open: String, close: String): Boolean =
        blockOpeners[open] == close || (open == "fork" && close.startsWith("join"))
}
