/*
 * Holds a loaded project definition together with its board and derives paths, validation and a
 * content fingerprint from them. load reads and checks the JSON, preferring a board file named by
 * the project over the catalog entry. The constructor makes the file path absolute, so every
 * relative name resolves against the project's own directory. validate and
 * validateBuildConstraints throw on the first problem found. fingerprint hashes the definition,
 * the board and the bytes of the source, constraints and include files, so a change in any of
 * those inputs gives a different digest.
 */
package cysara.core

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import kotlin.io.path.readText
import cysara.CysaraBundle

class ProjectContext(
    file: Path,
    val definition: ProjectDefinition,
    val board: BoardDefinition,
) {
    /**
     * Made absolute and normalized, so root and resolve do not depend on the current working
     * directory.
     */
    val filePath: Path = file.toAbsolutePath().normalize()
    val root: Path get() = filePath.parent
    val buildDirectory: Path get() = root.resolve("build")

    /**
     * Example: with root /p, "src/../top.v" becomes /p/top.v.
     */
    fun resolve(relative: String): Path = root.resolve(relative).normalize()

    /**
     * Checks run in a fixed order and stop at the first failure. With simulation true, testbench
     * sources must also exist on disk, and the list must be non-empty.
     */
    fun validate(simulation: Boolean = false) {
        // testbenchTop is checked even when simulation is false.
        listOf(definition.top, definition.testbenchTop).forEach {
            // Needs a letter or underscore first, then letters, digits, underscores or $. For
            // example, "top_1" passes and "1top" fails.
            if (!identifier.matches(it)) {
                throw InvalidDataException(CysaraBundle.message("core.project.top.invalid", it))
            }
        }
        if (definition.sources.isEmpty()) {
            throw InvalidDataException(CysaraBundle.message("core.project.sources.empty"))
        }
        (definition.sources + if (simulation) definition.testbenchSources else emptyList()).forEach {
            if (!Files.isRegularFile(resolve(it))) {
                throw NoSuchFileException(resolve(it).toString(), null, CysaraBundle.message("core.project.source.missing"))
            }
        }
        definition.includes.forEach {
            if (!Files.isDirectory(resolve(it))) {
                throw NoSuchFileException(resolve(it).toString(), null, CysaraBundle.message("core.project.include.missing"))
            }
        }
        if (simulation && definition.testbenchSources.isEmpty()) {
            throw InvalidDataException(CysaraBundle.message("core.project.testbench.empty"))
        }
        // Inclusive range: 1 and 3600 pass, while 0 and 3601 fail.
        if (definition.simulationTimeoutSeconds !in 1..3600) {
            throw InvalidDataException(CysaraBundle.message("core.project.timeout.range"))
        }
        if (definition.cycloneCompiler !in CycloneOpenFlow.COMPILERS) {
            throw InvalidDataException(
                CysaraBundle.message("core.project.compiler.invalid", definition.cycloneCompiler, CycloneOpenFlow.COMPILERS.joinToString(" / ")),
            )
        }
    }

    /** Checks that the constraints file type fits the board backend and that a `.qsf` file holds no Gowin constraints. */
    fun validateBuildConstraints() {
        // Backends other than Quartus and "gowin" return here without any check.
        val expected = when (board.backend) {
            QuartusInstall.BACKEND -> "qsf"
            "gowin" -> "cst"
            else -> return
        }
        val actual = definition.constraints
        // The suffix match ignores case, so "pins.QSF" passes for Quartus. A blank name always
        // fails and is reported with a placeholder.
        if (!actual.endsWith(".$expected", ignoreCase = true)) {
            val tool = if (expected == "qsf") "Quartus" else "Gowin"
            throw InvalidDataException(
                CysaraBundle.message(
                    "core.project.constraints.wrong.type",
                    tool, expected, actual.ifBlank { CysaraBundle.message("core.project.constraints.unspecified") },
                ),
            )
        }
        val path = resolve(actual)
        // The content is scanned only if the file exists, so a missing .qsf passes this check. The
        // multiline pattern flags any line that starts, after optional whitespace, with //,
        // IO_LOC, IO_PORT or CLOCK_LOC.
        if (
            expected == "qsf" &&
            Files.isRegularFile(path) &&
            Regex("""(?m)^\s*(?://|IO_LOC\b|IO_PORT\b|CLOCK_LOC\b)""").containsMatchIn(path.readText())
        ) {
            throw InvalidDataException(CysaraBundle.message("core.project.constraints.cst.in.qsf", actual))
        }
    }

    fun fingerprint(): String {
        val hash = MessageDigest.getInstance("SHA-256")
        // A NUL byte ends each text piece so neighbouring strings cannot merge. For example,
        // "ab"+"c" and "a"+"bc" hash differently.
        fun add(text: String) = hash.update((text + "\u0000").toByteArray(Charsets.UTF_8))
        add(JsonFiles.format.encodeToString(ProjectDefinition.serializer(), definition))
        add(JsonFiles.format.encodeToString(BoardDefinition.serializer(), board))
        // Include directories that do not exist are skipped. Existing ones are walked recursively,
        // and only regular files are kept.
        val includeFiles = definition.includes.map(::resolve).filter(Files::isDirectory)
            .flatMap { dir -> Files.walk(dir).use { walk -> walk.filter(Files::isRegularFile).toList() } }
        (definition.sources.map(::resolve) + listOf(resolve(definition.constraints)) + includeFiles)
            .map(Path::toString).distinct().sorted().forEach { path ->
                add(path)
                // Paths are deduplicated and sorted first, so listing order does not change the
                // digest. A missing source or constraints file makes readAllBytes throw.
                hash.update(Files.readAllBytes(Paths.get(path)))
            }
        return hash.digest().toHex()
    }

    companion object {
        const val EXTENSION = ".cysara.json"
        private val identifier = Regex("^[a-zA-Z_][a-zA-Z0-9_$]*$")
        private val boardId = Regex("^[a-zA-Z0-9_-]+$")

        fun load(file: Path, boards: BoardCatalog): ProjectContext {
            val definition = JsonFiles.read(file, ProjectDefinition.serializer())
            if (definition.schemaVersion != 1) {
                throw InvalidDataException(CysaraBundle.message("core.project.schema.unsupported"))
            }
            // The id is checked even when a boardFile supplies the board.
            if (!boardId.matches(definition.boardId)) {
                throw InvalidDataException(CysaraBundle.message("core.project.board.id.invalid"))
            }
            // A non-empty boardFile is read relative to the project file's directory and wins over
            // the catalog. A null or empty boardFile falls back to boards[boardId], and the call
            // throws if that is absent too.
            val board = definition.boardFile?.takeIf(String::isNotEmpty)?.let {
                JsonFiles.read(file.toAbsolutePath().parent.resolve(it).normalize(), BoardDefinition.serializer())
            } ?: boards[definition.boardId] ?: throw InvalidDataException(
                CysaraBundle.message("core.project.board.missing", definition.boardId),
            )
            return ProjectContext(file, definition, board)
        }
    }
}
