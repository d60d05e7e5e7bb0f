/*
 * Builds a question for the agent from a list of diagnostics and hands it to the agent panel.
 * message puts errors first and keeps at most five entries, each with its location, text and hint.
 * It then adds a count of the rest and a numbered source excerpt around the first entry that has a
 * location. ask opens the agent tool window and passes the text to the panel stored under PANEL.
 */
package cysara.agent

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindowManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import cysara.CysaraBundle
import cysara.core.Diagnostic

/**
 * 一键问 Agent：把「报错 + 出错的源码片段」拼成一段消息，交给 CYSARA Agent 面板。
 *
 * 消息塞进 Agent 面板后**不自动发送**，由用户确认或修改后再发。
 */
object AgentAsk {
    /** Agent 工具窗口的 id */
    const val TOOL_WINDOW = "CYSARA Agent"

    /** Agent 面板实例的 user-data key */
    internal val PANEL = Key.create<AgentPanel>("cysara.agent.panel")

    /** 最多从报错列表里选几条进消息（剩余只报总数） */
    private const val MAX = 5

    /**
     * 纯函数：拼提问消息。[code] 负责读取源码行，读不到时返回 null。
     */
    fun message(
        diagnostics: List<Diagnostic>,
        root: Path,
        job: String? = null,
        code: (Path) -> List<String>? = { runCatching { Files.readAllLines(it, Charsets.UTF_8) }.getOrNull() },
    ): String {
        // sortedBy is stable, so errors keep their original order and every other severity ranks
        // the same. For example, with 2 errors among 7 diagnostics, both errors are shown, then
        // the first 3 of the rest.
        val shown = diagnostics.sortedBy { if (it.severity == "Error") 0 else 1 }.take(MAX)
        val text = buildString {
            append(
                if (job != null) CysaraBundle.message("agent.ask.intro.job", job)
                else CysaraBundle.message("agent.ask.intro"),
            ).append("\n\n")
            for (d in shown) {
                // 能相对于 root 就写相对路径，否则只写文件名
                val where = d.file?.let { f -> runCatching { root.relativize(f).toString() }.getOrDefault(f.name) }
                append("- ")
                // The location prefix is written only for diagnostics that carry a file.
                if (where != null) append(CysaraBundle.message("agent.ask.where", where, d.line)).append("：")
                append(d.message).append('\n')
                d.hint?.let { append("  ").append(CysaraBundle.message("agent.ask.hint", it)).append('\n') }
            }
            // For 7 diagnostics with 5 shown, the "more" line reports 2.
            if (diagnostics.size > shown.size) {
                append(CysaraBundle.message("agent.ask.more", diagnostics.size - shown.size)).append('\n')
            }
            // 附上第一条带位置的报错附近的源码：出错行前 4 行到后 3 行
            val first = shown.firstOrNull { it.file != null && it.line > 0 }
            // The reader runs only for regular files, and a null result from it skips the excerpt.
            val lines = first?.file?.takeIf { Files.isRegularFile(it) }?.let(code)
            if (first != null && lines != null) {
                val from = (first.line - 4).coerceAtLeast(1)
                val to = (first.line + 3).coerceAtMost(lines.size)
                append('\n').append(CysaraBundle.message("agent.ask.code", first.file!!.name, from, to)).append("\n```verilog\n")
                for (n in from..to) {
                    // Line numbers are padded to width 4, and the reported line is marked with ">"
                    // instead of "|".
                    append(n.toString().padStart(4)).append(if (n == first.line) " > " else " | ").append(lines[n - 1]).append('\n')
                }
                append("```\n")
            }
        }
        // Trimming removes the trailing newline left by the last appended line.
        return text.trimEnd()
    }

    /** 打开 Agent 面板并把 [text] 塞进去等用户改/发；面板未就绪时放弃 */
    fun ask(project: Project, text: String) {
        // If the tool window is not registered, nothing happens.
        val tw = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW) ?: return
        tw.activate {
            // The lookup runs after activation, so the panel has a chance to register itself. If
            // no panel is stored on the project, the text is dropped.
            project.getUserData(PANEL)?.ask(text)
        }
    }
}
