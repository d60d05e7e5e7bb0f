/*
 * Turns a diagnostic's code and message into a plain-language Chinese hint by scanning one ordered
 * rule table. Each rule may filter on a diagnostic code and may pull names out of the message with
 * a regex, building its text through the shared name helper. explainLine returns the hint of
 * whatever Diagnostic.parse produces and does not consult the table itself.
 */
package cysara.core

import java.nio.file.Path

object VerilogErrorHints {
    /**
     * Gives "?" when there is no match, the group is absent, or it captured nothing. [explain]
     * relies on this marker.
     */
    private fun name(m: MatchResult?, group: Int = 1) = m?.groupValues?.getOrNull(group)?.ifEmpty { null } ?: "?"

    /** 回傳給定診斷的白話說明, 沒有對應則回傳 null */
    fun explain(d: Diagnostic): String? = explain(d.code, d.message)

    /**
     * Walks the rules in list order and returns the first applicable result, so rule order decides
     * which text wins. A null-code rule applies under any diagnostic code, so a matching generic
     * syntax rule fires even when the diagnostic carries a code.
     */
    fun explain(code: String?, message: String): String? {
        for (rule in rules) {
            // When code is null, a rule with a code never equals it, so only null-code rules are
            // considered. The comparison ignores case, so "latch" selects the LATCH rule.
            if (rule.code != null && !rule.code.equals(code, ignoreCase = true)) continue
            val re = rule.message
            // A rule without a regex matches on its code alone, and its lambda receives null.
            if (re == null) return rule.explain(null)
            val m = re.find(message)
            // The first regex match in the message is used, so group 1 is the first quoted name.
            // For example, "expects 8 bits ... generates 4 bits" under WIDTHEXPAND gives 8 and 4.
            if (m != null) return rule.explain(m)
            // 規則指定了代碼但訊息對不上, 仍給一般性提示
            if (rule.code != null && re.pattern.contains("'(.+?)'")) {
                // This fallback fires only for coded rules whose pattern contains a quoted-name
                // group. The "?" that name produces for a null match, together with its brackets,
                // is cut out so the sentence still reads. Coded rules without such a group, such
                // as the WIDTH ones, instead fall through to later rules when the message differs.
                return rule.explain(null).replace("「?」", "")
            }
        }
        // Null when no rule applies. This also covers an unlisted code whose message matches none
        // of the null-code rules.
        return null
    }

    /** 直接從編譯輸出的單行解析並給出說明 */
    fun explainLine(line: String, root: Path): String? = Diagnostic.parse(line, root)?.hint

    /**
     * code null means any diagnostic code, and message null means matching by code only.
     */
    private class Rule(val code: String?, val message: Regex?, val explain: (MatchResult?) -> String)

    /**
     * Rules run from specific to general. The "expecting ';'" syntax rule must precede the generic
     * "expecting (.+)" rule, which must precede the bare "unexpected (.+)" one, or the broader
     * patterns would swallow those messages. The three WIDTH rules share one regex and differ only
     * by code, with group 1 as the expected width and group 2 as the generated width.
     */
    private val rules = listOf(
        // --- 語法 ---
        Rule(null, Regex("""syntax error, unexpected (.+?), expecting ';'""")) { m ->
            "語法錯誤：在「${name(m)}」之前少了分號「;」，通常是上一行結尾忘了加。"
        },
        Rule(null, Regex("""syntax error, unexpected (endmodule|end|else|endcase)\b""")) { m ->
            "語法錯誤：「${name(m)}」出現的位置不對。請檢查 begin / end、case / endcase 有沒有成對，以及上一行是否少了分號。"
        },
        Rule(null, Regex("""syntax error, unexpected (.+?), expecting (.+)""")) { m ->
            "語法錯誤：在「${name(m)}」這裡看不懂，這裡應該要是 ${name(m, 2)}。常見原因是少了分號、括號或 begin / end 沒有成對。"
        },
        Rule(null, Regex("""syntax error, unexpected (.+)""")) { m ->
            "語法錯誤：在「${name(m)}」這裡看不懂。請檢查這一行和上一行有沒有少分號、括號或拼錯字。"
        },
        // --- 語意 ---
        Rule(null, Regex("""Can't find definition of variable: '(.+?)'""")) { m ->
            "找不到訊號「${name(m)}」：它還沒宣告就被使用，或是名稱打錯了（大小寫也要一樣）。請用 wire 或 reg 宣告它。"
        },
        Rule("MODMISSING", Regex("""Cannot find file containing module: '(.+?)'""")) { m ->
            "找不到模組「${name(m)}」：請檢查模組名稱有沒有打錯，以及定義它的檔案有沒有加入專案的原始檔。"
        },
        Rule(null, Regex("""Cannot find file containing module: '(.+?)'""")) { m ->
            "找不到模組「${name(m)}」：請檢查模組名稱有沒有打錯，以及定義它的檔案有沒有加入專案的原始檔。"
        },
        Rule(null, Regex("""Duplicate declaration of signal: '(.+?)'""")) { m ->
            "訊號「${name(m)}」重複宣告了：同一個名稱在模組裡只能宣告一次，請刪掉其中一個或改名。"
        },
        Rule("IMPLICIT", Regex("""creating implicitly: '(.+?)'""")) { m ->
            "訊號「${name(m)}」沒有宣告就直接使用，Verilog 會自動把它當成 1 位元的 wire。通常是名稱打錯或忘了宣告，寬度也可能因此不對。"
        },
        Rule("PINNOTFOUND", Regex("""Pin not found: '(.+?)'""")) { m ->
            "模組沒有叫「${name(m)}」的埠：實例化時 .${name(m)}(...) 的名稱，和模組宣告的埠名稱不一樣。"
        },
        Rule("PINMISSING", Regex("""missing pin: '(.+?)'""")) { m ->
            "實例化時沒有接上埠「${name(m)}」：這個埠會沒有值，請在實例化時加上 .${name(m)}(...)。"
        },
        Rule("ASSIGNIN", Regex("""Assigning to input/const variable: '(.+?)'""")) { m ->
            "不能指定值給輸入埠「${name(m)}」：input 只能讀取，不能放在 assign 或 always 的等號左邊。"
        },
        Rule("WIDTHEXPAND", Regex("""expects (\d+) bits.*generates (\d+) bits""")) { m ->
            "位元寬度不一致：左邊需要 ${name(m)} 位元，右邊只有 ${name(m, 2)} 位元，不足的高位會自動補 0。請確認兩邊的寬度是不是你要的。"
        },
        Rule("WIDTHTRUNC", Regex("""expects (\d+) bits.*generates (\d+) bits""")) { m ->
            "位元寬度不一致：左邊只有 ${name(m)} 位元，右邊卻有 ${name(m, 2)} 位元，多出來的高位會被截掉。請確認兩邊的寬度是不是你要的。"
        },
        Rule("WIDTH", Regex("""expects (\d+) bits.*generates (\d+) bits""")) { m ->
            "位元寬度不一致：一邊是 ${name(m)} 位元，另一邊是 ${name(m, 2)} 位元。請確認兩邊的寬度。"
        },
        Rule("SELRANGE", null) {
            "選取的位元超出範圍：例如 4 位元的訊號只能用 [3:0] 裡的位元。"
        },
        // --- 設計警告 ---
        Rule("BLKSEQ", null) {
            "時序電路 always @(posedge clk) 裡請用非阻隔式指定「<=」，不要用「=」。"
        },
        Rule("COMBDLY", null) {
            "組合電路 always @(*) 裡請用阻隔式指定「=」，不要用「<=」。"
        },
        Rule("LATCH", Regex("""signal '(.+?)'""")) { m ->
            "訊號「${name(m)}」會產生閂鎖器（latch）：組合電路裡不是每一種情況都有給它值。請補上 else 或 case 的 default，或在 always 一開始先給它預設值。"
        },
        Rule("CASEINCOMPLETE", null) {
            "case 沒有涵蓋所有可能的值：請加上 default 分支。"
        },
        Rule("MULTIDRIVENPROC", Regex("""'(.+?)'""")) { m ->
            "訊號「${name(m)}」在兩個以上的 always 區塊裡被指定：一個訊號只能在一個 always 裡指定，請把它們合併。"
        },
        Rule("MULTIDRIVEN", Regex("""'(.+?)'""")) { m ->
            "訊號「${name(m)}」有不只一個驅動來源：同一個訊號只能由一個 assign 或一個 always 指定。"
        },
        Rule("BLKANDNBLK", Regex("""'(.+?)'""")) { m ->
            "訊號「${name(m)}」同時用了「=」和「<=」指定：請統一用同一種，並且只在一個 always 裡指定它。"
        },
        Rule("UNOPTFLAT", null) {
            "組合邏輯繞成了迴圈：某個訊號的值又回頭依賴自己。請檢查 assign 和 always @(*) 之間有沒有互相繞回來。"
        },
        Rule("UNUSEDSIGNAL", Regex("""'(.+?)'""")) { m ->
            "訊號「${name(m)}」沒有被使用：可能是忘了接上，不需要的話也可以刪掉（這只是提醒）。"
        },
        Rule("UNUSED", Regex("""'(.+?)'""")) { m ->
            "訊號「${name(m)}」沒有被使用：可能是忘了接上，不需要的話也可以刪掉（這只是提醒）。"
        },
        Rule("UNDRIVEN", Regex("""'(.+?)'""")) { m ->
            "訊號「${name(m)}」從來沒有被指定值：請確認有用 assign 或在 always 裡給它值。"
        },
        Rule("DECLFILENAME", null) { "檔名和模組名稱不同：這只是建議，可以忽略。" },
        Rule("TIMESCALEMOD", null) { "有的檔案寫了 `timescale、有的沒有：請在每個檔案開頭都加上相同的 `timescale 1ns/1ps。" },
        Rule("INITIALDLY", null) { "initial 區塊裡用了「<=」：在 initial 裡請用「=」。" },
    )
}
