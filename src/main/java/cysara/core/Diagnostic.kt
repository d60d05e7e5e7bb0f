package cysara.core

import java.nio.file.Path
import kotlin.io.path.name

/** One parsed diagnostic from a tool's output. */
data class Diagnostic(
  val severity: String, // "Error" | "Warning"
  val message: String,
  val file: Path? = null,
  val line: Int = 0,
  val column: Int = 0,
  val code: String? = null,
) {
  val hint: String?
    get() = VerilogErrorHints.explain(this)

  /**
   * Only the file name is shown, not its full path; the column is left out.
   */
  override fun toString(): String =
    if (file == null) "$severity  $message"
    else "$severity  ${file.name}:$line  $message"
  companion object {
    val verilator =
        Regex(
            """^%(?<kind>Error|Warning)(?:-(?<code>[\w-]+))?: (?<file>.+?):(?<line>\d+):(?:(?<col>\d+):)?\s*(?<message>.*)$"""
        )

    /**
     * Parse one stderr line. Lines starting with an error or warning prefix but not matching
     * the Verilator format become message-only diagnostics; other lines yield null.
     */
    fun parse(text: String, root: Path): Diagnostic? {
      // A Verilator match wins; a missing column defaults to 1, and the file path resolves against
      // root.
      verilator.find(text)?.let { m ->
        val g = m.groups
        return Diagnostic(
            severity = g["kind"]!!.value,
            message = g["message"]!!.value,
            file = root.resolve(g["file"]!!.value).normalize(),
            line = g["line"]!!.value.toInt(),
            column = g["col"]?.value?.toIntOrNull() ?: 1,
            code = g["code"]?.value,
        )
      }
      // A bare "%Error:" has no file part, so it falls through to here as a message-only error;
      // the "ERROR:" and "Warning:" prefixes match case-insensitively.
      return when {
        text.startsWith("ERROR:", true) ||
            text.startsWith("%Error:") -> Diagnostic("Error", text)
        text.startsWith("Warning:", true) -> Diagnostic("Warning", text)
        else -> null
      }
    }
  }
}
