package cysara.core

import java.io.Reader
import java.nio.file.Path

import kotlin.io.path.bufferedReader
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

import cysara.CysaraBundle

object VcdReader {
    /**
     * Limit on recorded value changes, counted only for ids declared by a $var.
     */
    const val MAX_CHANGES = 5_000_000

    fun read(path: Path, cancellation: Cancellation = Cancellation.NONE): Waveform = path.bufferedReader().use { read(it, cancellation) }

    /**
     * Change lists are filled in place after each WaveSignal is built, so the signals hold their
     * changes once the loop ends.
     */
    fun read(reader: Reader, cancellation: Cancellation = Cancellation.NONE): Waveform {
        val tokens = tokens(reader).iterator()
        val signals = mutableListOf<WaveSignal>()
        val changes = mutableMapOf<String, MutableList<SignalChange>>()
        val scopes = mutableListOf<String>()
        var timescale = "1ns"
        var time = 0L
        var changeCount = 0
        while (tokens.hasNext()) {
            // changeCount rises only on recorded changes, so cancellation is checked on every
            // token while the count is a multiple of 65536, including 0.
            if ((changeCount and 0xFFFF) == 0) cancellation.check()
            val token = tokens.next()
            when {
                // For "$scope module top $end", the type is skipped, "top" is pushed and the rest
                // up to $end is discarded.
                token == "\$scope" -> {
                    readNext(tokens)
                    scopes += readNext(tokens)
                    while (readNext(tokens) != "\$end") Unit
                }
                token == "\$upscope" -> {
                    if (scopes.isNotEmpty()) scopes.removeAt(scopes.lastIndex)
                    while (readNext(tokens) != "\$end") Unit
                }
                token == "\$timescale" -> {
                    // A split timescale such as "1 ns" is joined into "1ns".
                    val parts = generateSequence { readNext(tokens) }.takeWhile { it != "\$end" }.toList()
                    timescale = parts.joinToString("")
                }
                token == "\$var" -> {
                    readNext(tokens)
                    val width = readNext(tokens).toInt()
                    val id = readNext(tokens)
                    // Name tokens up to $end are concatenated without spaces, so "data [7:0]"
                    // becomes "data[7:0]".
                    val name = readNext(tokens) + generateSequence { readNext(tokens) }.takeWhile { it != "\$end" }.joinToString("")
                    // Vars that share an id share one change list, so aliased signals see
                    // identical changes.
                    val list = changes.getOrPut(id) { mutableListOf() }
                    // With scopes [top, cpu] and name clk, the full name is "top.cpu.clk".
                    signals += WaveSignal((scopes + name).joinToString("."), id, width, list)
                }
                token in passthrough -> Unit
                // Any other keyword, such as $comment, is skipped up to its $end.
                token.startsWith('$') -> while (readNext(tokens) != "\$end") Unit
                // "#100" sets time to 100, and an equal timestamp is allowed.
                token.startsWith('#') -> token.substring(1).toLong().also {
                    if (it < time) throw InvalidDataException(CysaraBundle.message("core.vcd.time.backwards"))
                    time = it
                }
                // One-character tokens are ignored, since a scalar change needs both a value and
                // an id.
                token.length > 1 -> {
                    val value: String
                    val id: String
                    // "b1010 !" gives value "1010" and id "!"; "X!" gives value "x" and id "!".
                    if (token[0] in "bBrR") {
                        value = token.substring(1).lowercase()
                        id = readNext(tokens)
                    } else {
                        value = token.substring(0, 1).lowercase()
                        id = token.substring(1)
                    }
                    // Changes for undeclared ids are dropped and not counted.
                    changes[id]?.also {
                        changeCount++
                        if (changeCount > MAX_CHANGES) throw InvalidDataException(CysaraBundle.message("core.vcd.too.many.changes"))
                        it += SignalChange(time, value)
                    }
                }
            }
        }
        // The end time is the last timestamp read, or 0 if there was none.
        return Waveform(timescale, time, signals)
    }

    /**
     * Reads one character at a time and yields tokens lazily, so the whole file is never held as
     * text, and each token is capped at 1,000,000 characters.
     */
    private fun tokens(reader: Reader): Sequence<String> = sequence {
        val text = StringBuilder()
        while (true) {
            val code = reader.read()
            if (code < 0) break
            if (Character.isWhitespace(code)) {
                if (text.isNotEmpty()) {
                    yield(text.toString())
                    text.clear()
                }
            } else {
                text.append(code.toChar())
                if (text.length > 1_000_000) throw InvalidDataException(CysaraBundle.message("core.vcd.token.too.long"))
            }
        }
        if (text.isNotEmpty()) yield(text.toString())
    }

    /**
     * Running out of tokens inside a construct becomes an InvalidDataException.
     */
    private fun readNext(tokens: Iterator<String>): String = if (tokens.hasNext()) tokens.next() else throw InvalidDataException(CysaraBundle.message("core.vcd.eof"))

    private val passthrough = setOf("\$end", "\$enddefinitions", "\$dumpvars", "\$dumpon", "\$dumpoff", "\$dumpall")
}
