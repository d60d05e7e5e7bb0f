package cysara.core

import java.io.BufferedWriter
import java.io.Closeable
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.nio.file.Path

/** Writes a stage's output lines to its own log file and passes them on to the caller. */
class StageLog(
    stage: String,
    private val output: (String) -> Unit,
    directory: Path = ManagedPaths.logs,
) : Closeable {

    val path: Path
    private val writer: BufferedWriter
    private val gate = Any()

    init {
        Files.createDirectories(directory)
        // Characters outside this set become '_', so distinct stage names can share one log file.
        val name = Regex("[^A-Za-z0-9._-]").replace(stage, "_") + ".log"
        path = directory.resolve(name)
        // newOutputStream truncates, so each StageLog replaces that stage's earlier log.
        writer = BufferedWriter(OutputStreamWriter(Files.newOutputStream(path), Charsets.UTF_8), 8192)
    }

    /** Safe to call from several threads; each line is flushed to the file as it arrives. */
    val sink: (String) -> Unit = { line ->
        synchronized(gate) {
            writer.write(line)
            writer.newLine()
            writer.flush()
        }
        output(line)
    }

    override fun close() = writer.close()
}
