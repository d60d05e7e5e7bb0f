package cysara.blocks

import com.intellij.openapi.util.TextRange
import com.intellij.psi.tree.IElementType
import cysara.lang.VerilogTokens

/**
 * Recursive-descent parser over a token range, so bracketed groups are consumed
 * as a whole and nested operators bind by precedence — `a == b && c != 0` parses as
 * `(a == b) && (c != 0)`. Anything it can't fully account for falls back to a
 * single flat OtherExpr covering the whole range.
 */
class ExprParser(
  private val toks: List<BlockParser.Tok>,
  private val from: Int,  // inclusive token index
  private val to: Int,    // exclusive
  private val text: String,
) {
  private var i = from

  fun parse(): Expr {
    // An empty range yields an empty OtherExpr at the start of token from, clamped to the last
    // token so an out-of-range from still indexes safely.
    if (from >= to) return OtherExpr("", TextRange(toks[minOf(from, toks.size - 1)].start, toks[minOf(from, toks.size - 1)].start))
    val e = try {
      ternary()
    } catch (_: Bail) {
      null
    }
    // A parse that stops before to is also rejected, so trailing tokens make the whole range one
    // flat OtherExpr.
    return if (e != null && i == to) e
    else OtherExpr(text.substring(toks[from].start, toks[to - 1].end), TextRange(toks[from].start, toks[to - 1].end))
  }

  /**
   * Thrown only to unwind a failed parse; the stack trace and suppression are disabled because it
   * is caught every time in parse.
   */
  private object Bail : RuntimeException(null, null, false, false)

  private fun peek(): BlockParser.Tok? = if (i < to) toks[i] else null
  private fun isOp(t: BlockParser.Tok?, op: String) =
    t != null && (t.type == VerilogTokens.OPERATOR || t.type == VerilogTokens.EQ) && t.text == op
  private fun range(a: Expr, b: Expr) = TextRange(a.range.startOffset, b.range.endOffset)

  // ---- precedence climbing (Verilog-ish; all binary ops left-assoc except **) ----
  private fun ternary(): Expr {
    val c = binary(0)
    if (isOp(peek(), "?")) {
      i++
      val a = ternary()
      // A ? without a matching : bails the whole parse rather than returning a partial Ternary.
      if (peek()?.type != VerilogTokens.COLON) throw Bail
      i++
      val b = ternary()
      return Ternary(c, a, b, range(c, b))
    }
    return c
  }

  private fun binary(min: Int): Expr {
    var left = unary()
    while (true) {
      val t = peek()
      if (t == null || t.type != VerilogTokens.OPERATOR) break
      val prec = PRECEDENCE[t.text] ?: break
      if (prec < min) break
      i++
      val next = if (t.text == "**") prec else prec + 1
      val right = binary(next)
      left = Binary(t.text, left, right, range(left, right))
    }
    return left
  }

  private fun unary(): Expr {
    val t = peek() ?: throw Bail
    // Unary operators recurse, so `- ~x` nests as Unary(-, Unary(~, x)).
    if (t.type == VerilogTokens.OPERATOR && t.text in UNARY) {
      i++
      val operand = unary()
      return Unary(t.text, operand, TextRange(t.start, operand.range.endOffset))
    }
    return primary()
  }

  private fun primary(): Expr {
    val t = peek() ?: throw Bail
    val start = i
    return when (t.type) {
      VerilogTokens.LPAREN -> {
        i++
        val inner = ternary()
        if (peek()?.type != VerilogTokens.RPAREN) throw Bail
        i++
        Group(inner, TextRange(t.start, toks[i - 1].end))
      }
      VerilogTokens.NUMBER, VerilogTokens.STRING -> {
        i++
        Literal(t.text, t.range)
      }
      VerilogTokens.LBRACE -> { skipGroup(); other(start) }       // {..} concatenation
      VerilogTokens.SYSTEM_IDENTIFIER -> {                        // $clog2(..), etc.
        i++
        if (peek()?.type == VerilogTokens.LPAREN) skipGroup()
        other(start)
      }
      VerilogTokens.IDENTIFIER -> {
        i++
        // Postfix chain: indexing `[..]`s, hierarchy `.member`s, then optionally
        // one call `(args)`. Any real call collapses to OtherExpr (the whole
        // chain is one raw range); plain refs keep their clean name.
        var called = false
        while (true) {
          val p = peek()
          when {
            p?.type == VerilogTokens.LBRACKET -> skipGroup()
            // A dot is taken only when an identifier follows; otherwise the chain ends at the dot.
            p?.type == VerilogTokens.DOT && (i + 1 < to) && toks[i + 1].type == VerilogTokens.IDENTIFIER -> i += 2
            p?.type == VerilogTokens.LPAREN && !called -> { skipGroup(); called = true }
            else -> break
          }
        }
        val r = TextRange(t.start, toks[i - 1].end)
        // A chain with a call becomes raw text, so only uncalled names reach Ref.
        if (called) OtherExpr(r.substring(text), r) else Ref(r.substring(text), r)
      }
      else -> throw Bail
    }
  }

  /** Consume a balanced ( [ { } ] ) group starting at the current position. */
  private fun skipGroup() {
    // Depth starts at 0 and the first token is an opener, so the group ends when depth returns to
    // 0 on its closer.
    var depth = 0
    while (i < to) {
      val ty: IElementType = toks[i].type
      when (ty) {
        VerilogTokens.LPAREN, VerilogTokens.LBRACKET, VerilogTokens.LBRACE -> depth++
        VerilogTokens.RPAREN, VerilogTokens.RBRACKET, VerilogTokens.RBRACE -> {
          depth--
          if (depth == 0) { i++; return }
        }
        else -> {}
      }
      i++
    }
    // Running out of tokens before the group closes counts as unbalanced and bails.
    throw Bail
  }

  /**
   * Covers tokens start through i - 1, the span just consumed.
   */
  private fun other(start: Int): Expr = OtherExpr(TextRange(toks[start].start, toks[i - 1].end).substring(text), TextRange(toks[start].start, toks[i - 1].end))

  companion object {
    private val UNARY = setOf("+", "-", "!", "~", "&", "~&", "|", "~|", "^", "~^", "^~")

    private val PRECEDENCE: Map<String, Int> = buildMap {
      put("**", 12)
      listOf("*", "/", "%").forEach { put(it, 11) }
      listOf("+", "-").forEach { put(it, 10) }
      listOf("<<", ">>", "<<<", ">>>").forEach { put(it, 9) }
      listOf("<", "<=", ">", ">=").forEach { put(it, 8) }
      listOf("==", "!=", "===", "!==", "==?", "!=?").forEach { put(it, 7) }
      put("&", 6)
      listOf("^", "~^", "^~").forEach { put(it, 5) }
      put("|", 4)
      put("&&", 3)
      put("||", 2)
    }
  }
}
