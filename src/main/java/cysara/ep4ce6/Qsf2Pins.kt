package cysara.ep4ce6

import java.nio.file.Path
import kotlin.io.path.readText

/**
 * Reads the pin part of a Quartus settings file (.qsf) into the flow's pins map: port bit -> bare
 * pin name (`PIN_E1` gives `E1`), plus the pin options NpCells and Design read (NpCells.PIN_OPTIONS).
 */
object Qsf2Pins {

    /** One assignment: its command, `-name`, `-to` target and value; [line] is the source text. */
    class Assignment(val command: String, val name: String?, val to: String?, val value: String?, val line: String)

    /**
     * Assignments stay in file order, so lookups that take the last match let later lines override
     * earlier ones.
     */
    class Qsf(val assignments: List<Assignment>) {
        /** TOP_LEVEL_ENTITY, the last one wins. */
        val top: String? get() = global("TOP_LEVEL_ENTITY")
        /**
         * Like top, the name match ignores case and the last DEVICE assignment wins.
         */
        val device: String? get() = global("DEVICE")
        fun global(name: String): String? =
            assignments.lastOrNull { it.command == "set_global_assignment" && it.name.equals(name, true) }?.value
    }

    fun parse(path: Path): Qsf = parse(path.readText())

    fun parse(text: String): Qsf = Qsf(statements(text).mapNotNull { (line, words) ->
        if (words.isEmpty()) return@mapNotNull null
        var name: String? = null
        var to: String? = null
        val rest = ArrayList<String>()
        // Scanning starts at 1 because words[0] is the command.
        var i = 1
        while (i < words.size) {
            val w = words[i]
            when (w) {
                "-name" -> { name = words.getOrNull(i + 1); i++ }
                "-to" -> { to = words.getOrNull(i + 1); i++ }
                // Options that take a value and don't change what is assigned.
                "-from", "-section_id", "-entity", "-comment", "-tag" -> i++
                "-disable", "-remove" -> return@mapNotNull null
                else -> rest.add(w)
            }
            // This also steps past the value of -name, -to and the other value-taking options.
            i++
        }
        // The value is the last word that is not an option. `set_location_assignment PIN_E1 -to
        // led` gives value PIN_E1 and target led.
        Assignment(words[0], name, to, rest.lastOrNull(), line)
    })

    /** The QSF `DEVICE`, or null when the file names none. */
    fun device(path: Path): String? = parse(path).device

    /**
     * Values are upper-cased before this check, so "on" and "True" count as ON.
     */
    private val ON = setOf("ON", "TRUE", "1")

    // Option lists, named by the instance assignment that switches them on.
    private val LISTS = mapOf(
        "WEAK_PULL_UP_RESISTOR" to "pullup",
        "ENABLE_BUS_HOLD_CIRCUITRY" to "bushold",
        "FAST_OUTPUT_REGISTER" to "fast_output_register",
        "FAST_INPUT_REGISTER" to "fast_input_register",
    )

    // Per-port values.
    private val MAPS = mapOf(
        "IO_STANDARD" to "iostd",
        "CURRENT_STRENGTH_NEW" to "drive",
        "SLEW_RATE" to "slew",
    )

    // Device-wide switches.
    private val FLAGS = mapOf(
        "CRC_ERROR_CHECKING" to "crc_error_checking",
        "ENABLE_DEVICE_WIDE_RESET" to "device_wide_reset",
        "ENABLE_DEVICE_WIDE_OE" to "device_wide_oe",
    )

    // Project-level assignments that say nothing about pins and are not reported as ignored.
    private val PROJECT = setOf(
        "FAMILY", "DEVICE", "TOP_LEVEL_ENTITY", "PROJECT_OUTPUT_DIRECTORY", "VERILOG_FILE",
        "SYSTEMVERILOG_FILE", "VHDL_FILE", "VERILOG_MACRO", "SEARCH_PATH", "QIP_FILE", "SDC_FILE",
    )

    /**
     * The pins map for the design's port [bits] (single-bit ports bare, wider ones `name[i]`) and
     * the source lines that were not used. A target may use the QSF wildcards `*` and `?`.
     */
    fun toPins(q: Qsf, bits: List<String>): Pair<LinkedHashMap<String, Any?>, List<String>> {
        // Values are mixed: pin strings per bit, lists, maps and booleans under option keys.
        val pins = LinkedHashMap<String, Any?>()
        val ignored = ArrayList<String>()
        // Per-port standards are collected apart, so the device default can fill the remaining
        // ports after the loop.
        val iostd = LinkedHashMap<String, String>()
        for (a in q.assignments) {
            val name = a.name?.uppercase()
            when {
                a.command == "set_location_assignment" -> {
                    val targets = match(a.to, bits)
                    val pin = a.value?.removePrefix("PIN_")
                    if (pin.isNullOrEmpty() || targets.isEmpty()) ignored.add(a.line)
                    else for (b in targets) pins[b] = pin
                }
                a.command == "set_instance_assignment" && name != null && (name in LISTS || name in MAPS) -> {
                    val targets = match(a.to, bits)
                    // continue skips to the next assignment, so the LISTS and MAPS handling below
                    // never sees an unmatched or valueless line.
                    if (targets.isEmpty() || a.value == null) { ignored.add(a.line); continue }
                    LISTS[name]?.let { key ->
                        @Suppress("UNCHECKED_CAST")
                        val list = pins.getOrPut(key) { ArrayList<String>() } as MutableList<String>
                        for (b in targets) {
                            // Removing first means a later assignment replaces an earlier one
                            // without duplicates. A non-ON value leaves the bit out.
                            list.remove(b)
                            if (a.value.uppercase() in ON) list.add(b)
                        }
                    }
                    // For a LISTS name this lookup is null and nothing more happens.
                    when (MAPS[name]) {
                        "iostd" -> for (b in targets) iostd[b] = a.value
                        "drive" -> {
                            @Suppress("UNCHECKED_CAST")
                            val map = pins.getOrPut("drive") { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?>
                            for (b in targets) map[b] = a.value
                        }
                        "slew" -> {
                            @Suppress("UNCHECKED_CAST")
                            val map = pins.getOrPut("slew") { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?>
                            // Slew is stored as a number. A non-integer value is reported as
                            // ignored and no port gets it.
                            val v = a.value.toBigIntegerOrNull()
                            if (v == null) ignored.add(a.line) else for (b in targets) map[b] = v
                        }
                    }
                }
                // A missing value counts as off.
                a.command == "set_global_assignment" && name != null && name in FLAGS ->
                    pins[FLAGS[name]!!] = a.value?.uppercase() in ON
                a.command == "set_global_assignment" && name == "CYCLONEII_RESERVE_NCEO_AFTER_CONFIGURATION" ->
                    pins["nceo_regular_io"] = a.value.equals("USE AS REGULAR IO", true)
                a.command == "set_global_assignment" && name != null && name in PROJECT -> {}
                // The default standard: ports without an IO_STANDARD of their own take it.
                a.command == "set_global_assignment" && name == "STRATIX_DEVICE_IO_STANDARD" -> {}
                else -> ignored.add(a.line)
            }
        }
        // Applied after the loop, so the default works wherever it sits in the file.
        val default = q.global("STRATIX_DEVICE_IO_STANDARD")
        val io33 = ArrayList<String>()
        for (b in bits) {
            // Ports with their own IO_STANDARD keep it.
            if (b in iostd || default == null) continue
            // A 3.3-V LVTTL default is the io33 list; any other default is written per port.
            if (default.equals("3.3-V LVTTL", true)) io33.add(b) else iostd[b] = default
        }
        // These keys are written only when they have entries.
        if (iostd.isNotEmpty()) pins["iostd"] = iostd
        if (io33.isNotEmpty()) pins["io33"] = io33
        return pins to ignored
    }

    /** The bits a target names: an exact bit, or a pattern with `*` / `?`. */
    private fun match(to: String?, bits: List<String>): List<String> {
        if (to == null) return emptyList()
        // An exact match wins before any pattern reading.
        if (to in bits) return listOf(to)
        if ('*' !in to && '?' !in to) return emptyList()
        // Each literal piece is escaped so port brackets stay literal. `led[*]` becomes
        // `\Qled[\E.*\Q]\E`, which matches `led[0]` but not `led`, since matches needs the whole
        // string.
        val re = Regex(to.split('*').joinToString(".*") { p -> p.split('?').joinToString(".") { Regex.escape(it) } })
        return bits.filter { re.matches(it) }
    }

    /**
     * Splits the file into statements of Tcl words: `#` starts a comment, a backslash at the end
     * of a line continues it, and "..." or {...} group a word. A backslash before another
     * character keeps that character, so `led\[0\]` reads as `led[0]`.
     */
    private fun statements(text: String): List<Pair<String, List<String>>> {
        val out = ArrayList<Pair<String, List<String>>>()
        // CRLF is normalised first so that a backslash before `\r\n` is also a continuation;
        // joined lines become one statement.
        val logical = text.replace("\r\n", "\n").replace("\\\n", " ").split('\n')
        for (raw in logical) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val words = ArrayList<String>()
            var i = 0
            while (i < line.length) {
                val c = line[i]
                when {
                    c.isWhitespace() -> i++
                    c == '#' && words.isEmpty() -> i = line.length
                    c == '"' || c == '{' -> {
                        val close = if (c == '"') '"' else '}'
                        val sb = StringBuilder()
                        i++
                        while (i < line.length && line[i] != close) {
                            // Only inside "..." does a backslash escape; {...} keeps backslashes
                            // as written.
                            if (line[i] == '\\' && c == '"' && i + 1 < line.length) i++
                            sb.append(line[i]); i++
                        }
                        // Steps over the closing quote or brace. An unterminated group takes the
                        // rest of the line.
                        i++
                        words.add(sb.toString())
                    }
                    else -> {
                        val sb = StringBuilder()
                        while (i < line.length && !line[i].isWhitespace()) {
                            // A backslash at the end of a word is kept as itself.
                            if (line[i] == '\\' && i + 1 < line.length) i++
                            sb.append(line[i]); i++
                        }
                        words.add(sb.toString())
                    }
                }
            }
            // The trimmed text is kept so unused assignments can be reported as written.
            out.add(line to words)
        }
        return out
    }
}
