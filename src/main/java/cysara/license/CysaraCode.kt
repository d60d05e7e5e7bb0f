package cysara.license

/**
 * A CYSARA code: "CYSARA-XXXX-XXXX-XXXX" for a seat, or "CYSARA-LAB-…" for a lab.
 * Twelve body characters, shown in groups of four. The last one is a mod-30
 * check character, computed with alternating weights (2, 1, 2, 1…) from the
 * right.
 */
object CysaraCode {
    // Confusables (0/O, 1/I) left out.
    const val ALPHABET: String = "23456789ABCDEFGHJKMNPQRSTVWXYZ"
    /**
     * Eleven payload characters plus one check character; parse, format and isValidBody all depend
     * on this count.
     */
    const val BODY_LENGTH: Int = 12

    enum class Kind { SEAT, LAB }

    data class Parsed(val kind: Kind, val body: String) {
        val display: String get() = format(body, kind)
    }

    /** Strips separators and prefixes, upper-cases, and returns null unless the body validates. */
    fun parse(input: String): Parsed? {
        var cleaned = input.replace(Regex("[\\s\\-_]+"), "")
            .uppercase()

        var kind = Kind.SEAT
        // The length guard keeps a bare 12-character body that happens to start with these letters
        // from being stripped.
        if (cleaned.length > BODY_LENGTH && cleaned.startsWith("CYSARA")) {
            cleaned = cleaned.substring(6)
        }
        // LAB is only recognised after CYSARA has been removed, so "CYSARA-LAB-…" and "LAB-…" both
        // give Kind.LAB.
        if (cleaned.length > BODY_LENGTH && cleaned.startsWith("LAB")) {
            cleaned = cleaned.substring(3)
            kind = Kind.LAB
        }

        return if (isValidBody(cleaned)) Parsed(kind, cleaned) else null
    }

    fun format(body: String, kind: Kind = Kind.SEAT): String {
        val groups = body.chunked(4).joinToString("-")
        return if (kind == Kind.LAB) "CYSARA-LAB-$groups" else "CYSARA-$groups"
    }

    fun isValidBody(body: String): Boolean {
        if (body.length != BODY_LENGTH || body.any { it !in ALPHABET }) return false
        return body.last() == checkCharacter(body.dropLast(1))
    }

    fun checkCharacter(payload: String): Char {
        var sum = 0
        var factor = 2
        for (i in payload.indices.reversed()) {
            // Characters outside ALPHABET count as 0 here; isValidBody rejects them before this is
            // reached.
            val code = factor * ALPHABET.indexOf(payload[i]).coerceAtLeast(0)
            // Adds the base-30 digits of the product, so a doubled 29 (58) contributes 1 + 28.
            sum += code / ALPHABET.length + code % ALPHABET.length
            factor = if (factor == 2) 1 else 2
        }
        // The outer modulo maps a sum divisible by 30 to index 0 instead of 30, e.g. sum 60 gives
        // '2'.
        return ALPHABET[(ALPHABET.length - sum % ALPHABET.length) % ALPHABET.length]
    }
}
