package cysara.blocks

/**
 * Bit widths and declared values of module signals.
 *
 * A signal's width is only knowable from its declaration (`input reg [4:0] x`, an
 * integer name list, ...). The declarations are collected from the module's own
 * rows and its DECLARATION blocks.
 *
 * The same pass walks the parameter declarations in source order, so a `reg [W:0]`
 * can be sized by `parameter W = 4'd8` declared a few lines above it. Every
 * `parameter` and `localparam` with an assigned expression is evaluated.
 */
object BlockWidths {

    fun signals(module: Block): Map<String, SignalInfo> {
        val result = LinkedHashMap<String, SignalInfo>()
        val params = HashMap<String, Long>()

        fun add(row: Row) {
            val decl = row.declaration ?: return
            for (s in declare(decl.label, decl.keyword, decl.text, params)) {
                // A later declaration of the same name overwrites the earlier one but keeps its
                // place in the map's insertion order.
                result[s.name] = s.copy(declaration = decl)
                // Parameter values are recorded as soon as their row is read, so only rows after
                // it can use them.
                s.value?.let { params[s.name] = it }
            }
        }

        // Module rows go before DECLARATION block rows, so a block row can use a module-row
        // parameter but not the other way round.
        for (row in module.rows) add(row)
        for (block in module.slots.flatMap { it.blocks }) {
            if (block.kind == BlockKind.DECLARATION) for (row in block.rows) add(row)
        }
        return result
    }

    /**
     * Bit width of a waveform reference like `counter[3:0]` using a signal table.
     * Returns null when unknown, a slice's width when it has one, 1 for a single-bit
     * select.
     */
    fun ofRef(ref: String, signals: Map<String, SignalInfo>): Int? {
        // Anything after the first '[' or '.' is dropped to find the signal name; a name that is
        // not found gives null.
        val name = ref.substringBefore('[').substringBefore('.').trim()
        val info = signals[name] ?: return null
        if (!ref.contains('[')) return info.width
        val selects = Regex("\\[([^\\[\\]]*)]").findAll(ref).map { it.groupValues[1] }.toList()
        // Only the last select counts: "mem[2][7:0]" is 8 bits wide.
        val last = selects.lastOrNull() ?: return info.width
        // A select may be parameterised (cpu_rf_wdata[RID+:32]); without the bindings
        // it has no known width, which would read as a bogus single bit.
        val params = signals.values.mapNotNull { s -> s.value?.let { s.name to it } }.toMap()
        return when {
            last.contains("+:") || last.contains("-:") ->
                eval(last.split(Regex("[+-]:")).let { it[1] }, params)?.toInt()
            last.contains(':') -> last.split(':').takeIf { it.size == 2 }
                ?.let { span(it[0], it[1], params) }
            else -> 1
        }
    }

    private val TYPE_WORDS = setOf(
        "wire", "reg", "logic", "bit", "signed", "unsigned", "integer", "int",
        "byte", "shortint", "longint", "time", "tri", "uwire", "var",
        "real", "realtime", "string", "genvar"
    )

    /** Width of a fixed-width type keyword; null when it needs explicit ranges. */
    private fun typeWidth(word: String?) = when (word) {
        "int", "integer" -> 32
        "longint", "time" -> 64
        "shortint" -> 16
        "byte" -> 8
        else -> null
    }

    /**
     * One declaration row ("wire [5:0] a", "parameter A = 4'd8", "int a, b" ...)
     * into its signals. [params] supplies already-known parameter values so widths
     * such as `[W:0]` resolve; it may be empty.
     */
    fun declare(
        label: String, keyword: String?, text: String, params: Map<String, Long>,
    ): List<SignalInfo> {
        // A type keyword before the dimensions, such as "integer", sets the base width; a later
        // fixed-width type word in the text overrides it.
        var base = typeWidth(keyword) ?: 1
        val dims = mutableListOf<String>()
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            if (ch.isWhitespace()) { i++; continue }
            if (ch == '[') { // packed dimension, e.g. "wire [3:0] x"
                val close = closing(text, i); dims += text.substring(i + 1, close); i = close + 1; continue
            }
            val word = Regex("[A-Za-z_][A-Za-z0-9_$]*").matchAt(text, i) ?: break
            // The type-word scan stops at the first word that is not a type word, which is taken
            // as the first declared name.
            if (word.value !in TYPE_WORDS) break
            typeWidth(word.value)?.let { base = it }
            i += word.value.length
        }
        // Parameters and localparams get their assigned expression evaluated.
        val parameter = label == "decl.parameter" || label == "decl.localparam"
        val spans = dims.map {
            val bound = it.split(':')
            if (bound.size == 2) span(bound[0], bound[1], params) else null
        }
        val width = when {
            dims.isEmpty() -> base
            // One unresolved dimension leaves the whole width unknown rather than partly counted.
            spans.any { it == null } -> null
            else -> spans.fold(1) { acc, w -> acc * w!! }
        }
        val range = if (dims.isNotEmpty()) dims.joinToString("") { "[$it]" } else null

        val result = mutableListOf<SignalInfo>()
        for (piece in topLevelSplit(text.substring(i), ',')) {
            val head = Regex("^\\s*([A-Za-z_][A-Za-z0-9_$]*)").find(piece) ?: continue
            val name = head.groupValues[1]
            val eq = topLevelSplit(piece, '=')
            val value = if (parameter && eq.size > 1)
                // Earlier names in the same row are visible, so "parameter A = 2, B = A * 4" binds
                // B to 8; later names in the row are not yet visible.
                eval(eq.drop(1).joinToString("="), params + result.mapNotNull { r -> r.value?.let { r.name to it } })
            else null
            // A parameter without an explicit range has no width of its own.
            result += SignalInfo(name, label, range, if (parameter && dims.isEmpty()) null else width, value)
        }
        return result
    }

    private fun closing(text: String, open: Int): Int {
        var depth = 0
        for (k in open until text.length) {
            if (text[k] == '[') depth++
            else if (text[k] == ']' && --depth == 0) return k
        }
        // With no matching ']', the rest of the text is taken as the dimension.
        return text.length - 1
    }

    /** Split on [separator] outside (), [], {}. */
    private fun topLevelSplit(text: String, separator: Char): List<String> {
        val parts = mutableListOf<String>()
        var depth = 0
        var start = 0
        for (k in text.indices) {
            val c = text[k]
            when {
                c == '(' || c == '[' || c == '{' -> depth++
                c == ')' || c == ']' || c == '}' -> depth--
                c == separator && depth == 0 -> {
                    // "==", "!=", ">=" and "<=" are comparisons, not assignment.
                    if (c == '=' && (text.getOrNull(k + 1) == '=' || (k != 0 && text[k - 1] in "=!<>"))) continue
                    parts += text.substring(start, k); start = k + 1
                }
            }
        }
        parts += text.substring(start)
        return parts
    }

    private fun span(a: String, b: String, params: Map<String, Long>): Int? {
        val x = eval(a, params) ?: return null
        val y = eval(b, params) ?: return null
        // Ranges may go either way: [3:0] and [0:3] are both 4 wide.
        val n = (kotlin.math.abs(x - y) + 1).toInt()
        // A width that does not fit 1..1_000_000, including one wrapped by toInt, is treated as
        // unknown.
        return if (n in 1..1_000_000) n else null
    }

    /** Evaluate a constant Verilog expression against known parameter values. */
    fun eval(expression: String, params: Map<String, Long>): Long? {
        return try {
            val parser = ConstParser(expression, params)
            val v = parser.ternary()
            // Leftover tokens mean only a prefix parsed, as in "4 8"; a partial value would
            // mislead, so the whole expression is rejected.
            if (parser.pos != parser.tokens.size) null else v
        } catch (e: NumberFormatException) {
            null
        } catch (e: ArithmeticException) {
            null
        } catch (e: IllegalStateException) {
            null
        }
    }

    /**
     * Recursive-descent evaluator for constant expressions over parameter names:
     * + - * / % ** << >> & | ^ comparisons && ||, unary + - ~ !, ternary,
     * sized literals (4'd8) and $clog2.
     */
    private class ConstParser(text: String, private val params: Map<String, Long>) {
        val tokens = Regex(
            // Multi-character operators come before the single-character fallback.
            "\\\$?[A-Za-z_][A-Za-z0-9_\$]*|\\d*'[sS]?[bBoOdDhH]\\s*[0-9a-fA-F_xXzZ?]+|\\d[\\d_]*" +
                    "|<<|>>|\\*\\*|==|!=|<=|>=|&&|\\|\\||\\S"
        )
            .findAll(text).map { it.value }.toList()
        var pos = 0

        private fun peek() = tokens.getOrNull(pos)
        private fun take(): String = tokens.getOrNull(pos++) ?: error("end")

        fun ternary(): Long {
            val c = binary(0)
            if (peek() != "?") return c
            take()
            val a = ternary()
            check(take() == ":")
            val b = ternary()
            // Both branches are evaluated, so an error in the branch not taken still makes the
            // whole result null.
            return if (c != 0L) a else b
        }

        private fun binary(min: Int): Long {
            var left = unary()
            while (true) {
                val op = peek() ?: break
                val level = PRECEDENCE[op] ?: break
                // Operators of lower precedence stop the loop and are handled by the caller.
                if (level < min) break
                take()
                // ** is right-associative; everything else left-associative.
                val right = binary(if (op == "**") level else level + 1)
                left = when (op) {
                    "+" -> left + right
                    "-" -> left - right
                    "*" -> left * right
                    "/" -> left / right
                    "%" -> left % right
                    "**" -> {
                        // Repeated multiplication with the exponent clamped to 0..62.
                        var r = 1L
                        // A negative exponent gives 1; exponents above 62 are capped at 62.
                        repeat(right.toInt().coerceIn(0, 62)) { r *= left }
                        r
                    }
                    "<<" -> left shl right.toInt()
                    ">>" -> left shr right.toInt()
                    "<" -> if (left < right) 1 else 0
                    "<=" -> if (left <= right) 1 else 0
                    ">" -> if (left > right) 1 else 0
                    ">=" -> if (left >= right) 1 else 0
                    "==" -> if (left == right) 1 else 0
                    "!=" -> if (left != right) 1 else 0
                    "&" -> left and right
                    "|" -> left or right
                    "^" -> left xor right
                    "&&" -> if (left != 0L && right != 0L) 1 else 0
                    "||" -> if (left != 0L || right != 0L) 1 else 0
                    else -> error(op)
                }
            }
            return left
        }

        private fun unary(): Long {
            return when (peek()) {
                "+" -> { take(); unary() }
                "-" -> { take(); -unary() }
                "~" -> { take(); unary().inv() }
                "!" -> { take(); if (unary() == 0L) 1 else 0 }
                else -> primary()
            }
        }

        private fun primary(): Long {
            val t = take()
            return when {
                t == "(" -> { val v = ternary(); check(take() == ")"); v }
                t == "\$clog2" -> {
                    check(take() == "(")
                    val v = ternary()
                    check(take() == ")")
                    // $clog2 as the bit count of v-1: $clog2(8) -> 7 has 3 bits -> 3, $clog2(9) ->
                    // 8 has 4 bits -> 4; values of 1 or less give 0.
                    if (v <= 1) 0 else (64 - java.lang.Long.numberOfLeadingZeros(v - 1)).toLong()
                }
                t.contains('\'') -> literal(t)
                t[0].isDigit() -> t.replace("_", "").toLong()
                // An unknown name throws IllegalStateException, which eval turns into null.
                t[0].isLetter() || t[0] == '_' -> params[t] ?: error("unknown $t")
                else -> error(t)
            }
        }

        private fun literal(t: String): Long {
            val m = Regex("(\\d*)'[sS]?([bBoOdDhH])\\s*([0-9a-fA-F_]+)").matchEntire(t)
                ?: error(t)
            val radix = when (m.groupValues[2].lowercase()) {
                "b" -> 2; "o" -> 8; "h" -> 16; else -> 10
            }
            return java.lang.Long.parseLong(m.groupValues[3].replace("_", ""), radix)
        }

        companion object {
            /** Precedence climbing over the C-style precedence levels Verilog uses. */
            val PRECEDENCE = mapOf(
                "||" to 2, "&&" to 3, "|" to 4, "^" to 5, "&" to 6,
                "==" to 7, "!=" to 7,
                "<" to 8, "<=" to 8, ">" to 8, ">=" to 8,
                "<<" to 9, ">>" to 9,
                "+" to 10, "-" to 10,
                "*" to 11, "/" to 11, "%" to 11,
                "**" to 12,
            )
        }
    }
}
