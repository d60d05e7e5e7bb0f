package cysara.project

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import cysara.CysaraBundle
import cysara.core.JsonFiles
import cysara.core.ProjectDefinition

/**
 * Writes a project definition as JSON while keeping the existing formatting.
 *
 * Each top-level value is located in the original text and only the ones that changed
 * are rewritten, leaving the rest alone. When there is no original text, or it cannot
 * be scanned, [fresh] writes a new file.
 */
internal object ProjectJson {

    // The serialized default definition; values equal to these are left out when writing.
    private val defaults: JsonObject =
        JsonFiles.format.encodeToJsonElement(ProjectDefinition.serializer(), ProjectDefinition()).jsonObject

    /** Read the definition; a syntax error is reported with the line where scanning stopped. */
    fun parse(text: String): ProjectDefinition {
        val problem = IntArray(1)
        if (scan(text, problem) == null) {
            // Counting newlines before the stop offset gives a 1-based line: a failure at offset 0
            // reports line 1.
            val position = text.take(problem[0]).count { it == '\n' } + 1
            throw IllegalArgumentException(CysaraBundle.message("project.json.syntax", position))
        }
        // The scan only checks the outer object shape; full decoding can still throw for invalid
        // values or types.
        return JsonFiles.format.decodeFromString(ProjectDefinition.serializer(), text)
    }

    /**
     * Stamp [definition] onto [original], or produce a clean file when there is none.
     */
    fun render(definition: ProjectDefinition, original: String?): String {
        val values = JsonFiles.format
            .encodeToJsonElement(ProjectDefinition.serializer(), definition).jsonObject
        // With no original text every value is written from scratch with the fixed layout of
        // fresh().
        if (original == null) return fresh(values)

        val text = original
        val entries = scan(text) ?: return fresh(values)

        // Apply edits from the end of the text backwards, so an earlier replacement can
        // never shift the offsets a later one was computed against.
        val edits = mutableListOf<Triple<Int, Int, String>>()

        // Changed values keep their on-disk layout: a multi-line array stays multi-line
        // rather than being collapsed onto one line.
        for ((key, value) in values) {
            // Keys absent from the original are handled below as insertions, not edits.
            val range = entries[key] ?: continue
            // Comparing parsed elements rather than text means a value written with different
            // spacing or key order but equal content produces no edit.
            val old = runCatching { Json.parseToJsonElement(text.substring(range.first, range.second)) }
                .getOrNull()
            if (old != value) {
                val original = text.substring(range.first, range.second)
                edits += Triple(range.first, range.second, styled(value, original, indentOf(text, range.first)))
            }
        }

        // New keys go right after the last entry, indented like the first entry.
        val added = values.filter { (key, value) ->
            key !in entries && value !is JsonNull && value != defaults[key]
        }
        if (added.isNotEmpty()) {
            // Entries exist only if the object had members; an empty `{}` has nowhere to append
            // after, so the whole file is rewritten instead.
            val lastEnd = entries.values.maxOfOrNull { it.second } ?: return fresh(values)
            // The indent comes from the entry that starts earliest, falling back to two spaces.
            val indent = entries.values.minByOrNull { it.first }?.let { indentOf(text, it.first) } ?: "  "
            val insert = added.entries.joinToString("") { (key, value) ->
                ",\n$indent${JsonPrimitive(key)}: ${inline(value)}"
            }
            edits += Triple(lastEnd, lastEnd, insert)
        }

        // Edit ranges never overlap: replacements cover distinct value ranges and the insertion
        // sits at the end of the last value, so descending start order keeps every offset valid.
        return edits.sortedByDescending { it.first }
            .fold(text) { acc, (start, end, replacement) -> acc.substring(0, start) + replacement + acc.substring(end) }
    }

    private fun fresh(values: JsonObject): String {
        // Required keys are written even at their default.
        val required = setOf("schemaVersion", "name", "top", "boardId", "sources")
        val kept = values.filter { (key, value) ->
            value !is JsonNull && (key in required || value != defaults[key])
        }
        return kept.entries.joinToString(",\n", prefix = "{\n", postfix = "\n}\n") { (key, value) ->
            "  ${JsonPrimitive(key)}: ${inline(value)}"
        }
    }

    /**
     * [value], but laid out to match how [old] was written: a list that was spread over
     * lines stays that way. [indent] is the indentation of the line it replaces, so only
     * the inner lines need their own.
     */
    private fun styled(value: JsonElement, old: String, indent: String): String {
        // An empty array is always written as `[]`, even if it was spread over lines before.
        val multiline = value is JsonArray && value.isNotEmpty() && '\n' in old
        return when {
            multiline -> (value as JsonArray).joinToString(
                prefix = "[\n",
                postfix = "\n$indent]",
                separator = ",\n",
            ) { "$indent  ${inline(it)}" }
            else -> inline(value)
        }
    }

    /** Compact JSON on one line, with `key: value` separators. */
    private fun inline(e: JsonElement): String = when (e) {
        is JsonArray -> e.joinToString(prefix = "[", postfix = "]", separator = ", ") { inline(it) }
        is JsonObject -> e.entries.joinToString(prefix = "{", postfix = "}", separator = ", ") { (k, v) ->
            "${JsonPrimitive(k)}: ${inline(v)}"
        }
        else -> e.toString()
    }

    private fun indentOf(text: String, offset: Int): String {
        // lastIndexOf with offset - 1 finds the newline before the value's own line; with no
        // newline it yields -1 and the line starts at 0.
        val lineStart = text.lastIndexOf('\n', offset - 1) + 1
        // The result is the leading spaces or tabs of that line, e.g. "    \"name\": 1" gives four
        // spaces, not the whitespace just before the value.
        return text.substring(lineStart).takeWhile { it == ' ' || it == '\t' }
    }

    /**
     * Locate each entry of the top-level object as a (valueStart, valueEnd) range.
     * Returns null when the file is not a JSON object this tool would recognise.
     *
     * [problem] receives the offset where scanning stopped, for [parse]'s message.
     */
    private fun scan(text: String, problem: IntArray = IntArray(1)): Map<String, Pair<Int, Int>>? {
        var i = 0

        fun ws() {
            while (i < text.length && text[i].isWhitespace()) i++
        }

        fun fail(): Map<String, Pair<Int, Int>>? {
            // Clamping keeps the reported offset inside the text when scanning ran past the end.
            problem[0] = i.coerceAtMost(text.length)
            return null
        }

        /** Read a JSON string, honouring escapes so a `"` inside a value cannot end it early. */
        fun string(): String? {
            if (i >= text.length || text[i] != '"') return null
            val start = i
            i += 1
            while (i < text.length && text[i] != '"') {
                // A backslash skips the next character, so an escaped quote never ends the string.
                if (text[i] == '\\') i++
                i++
            }
            if (i >= text.length) return null
            i += 1
            val raw = text.substring(start, i)
            return runCatching { Json.parseToJsonElement(raw).jsonPrimitive.content }.getOrNull()
        }

        /** Skip one value of any shape, honouring nesting and string escapes. */
        fun value(): Boolean {
            ws()
            if (i >= text.length) return false
            when (text[i]) {
                '"' -> return string() != null
                '{', '[' -> {
                    // Track strings too: a `]` or `}` inside a string would otherwise
                    // unbalance the count and send scanning into the next member.
                    var depth = 0
                    // The first character is always the opening bracket, so depth reaches 1 at
                    // once and returns to 0 only at its matching close; string() advances past
                    // whole strings so their brackets are not counted.
                    while (i < text.length) {
                        when (text[i]) {
                            '"' -> if (string() == null) return false
                            '{', '[' -> { depth += 1; i += 1 }
                            '}', ']' -> { depth -= 1; i += 1; if (depth == 0) return true }
                            else -> i += 1
                        }
                    }
                    return false
                }
                else -> {
                    // Number / true / false / null: read to the next delimiter.
                    while (i < text.length && text[i] !in ",}] \n\r\t") i += 1
                    return true
                }
            }
        }

        ws()
        if (i >= text.length || text[i] != '{') return fail()
        i += 1
        val result = LinkedHashMap<String, Pair<Int, Int>>()
        while (true) {
            ws()
            // Accepting `}` here also allows a trailing comma before the closing brace.
            if (i < text.length && text[i] == '}') return result
            val key = string() ?: return fail()
            ws()
            if (i >= text.length || text[i] != ':') return fail()
            i += 1
            ws()
            val start = i
            if (!value()) return fail()
            // The range ends right after the value, before any whitespace or comma.
            result[key] = start to i
            ws()
            if (i < text.length && text[i] == ',') { i += 1; continue }
            if (i < text.length && text[i] == '}') return result
            return fail()
        }
    }
}
