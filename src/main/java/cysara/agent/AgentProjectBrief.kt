/*
 * Builds the Markdown project brief an agent reads, covering board, modules, files and available
 * tools. The Project overload reads the current context under a read action and hands it to the
 * context overload, which writes the text line by line. The private overload formats file lists
 * for it.
 */
package cysara.agent

import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.project.Project
import kotlin.io.path.name
import cysara.core.BoardLayout
import cysara.core.ProjectContext
import cysara.project.CysaraProjectService

/**
 * 產出給 agent 看的「專案說明」：開發板、晶片、時脈、頂層模組、原始檔清單、腳位檔，
 * 板上缺少的組件（例如沒有裝蜂鳴器），以及可以用的 CYSARA 工具。
 */
object AgentProjectBrief {

    /**
     * 引導模式的規則：把使用者當成正在學 FPGA 的學生，先指出問題、給提示，
     * 不直接寫出完整答案，也不修改檔案。
     */
    const val GUIDED =
        "（引導模式）使用者是正在學習 FPGA 的學生。請先指出問題在哪裡、為什麼會這樣，" +
            "給提示和方向，引導學生自己動手修改；除非學生明確要求，不要直接寫出完整答案，" +
            "也不要修改檔案。需要時可以用 cysara_lint、cysara_simulate、cysara_waveform 找出原因。"

    /**
     * 在 ReadAction 中讀取 [project] 目前的專案設定並產出說明；任何失敗都回 `null`。
     * [tools] 為 true 時，說明裡會列出 CYSARA 工具。
     */
    fun brief(project: Project, tools: Boolean = true): String? = try {
        // The read runs inside a read action, and anything the service throws reaches the catch
        // below.
        val context = ReadAction.compute<ProjectContext, Throwable> {
            CysaraProjectService.getInstance(project).current()
        }
        brief(context, tools = tools)
    } catch (e: Throwable) {
        // Any Throwable, including errors, ends as null, so callers must handle a missing brief.
        null
    }

    /**
     * 把 [ctx] 組成專案說明。[layout] 是 know-n3010 且含蜂鳴器時補「板上沒有裝蜂鳴器」一段；
     * [tools] 控制要不要提 CYSARA 工具，有 [layout] 時另列虛擬開發板工具。
     */
    fun brief(
        ctx: ProjectContext,
        layout: BoardLayout? = BoardLayout.bundled(ctx.board.id),
        tools: Boolean = true,
    ): String = buildString {
        val p = ctx.definition
        val board = ctx.board
        appendLine("# CYSARA 專案說明")
        appendLine(
            "這是 CYSARA Coder 的 FPGA 專案「${p.name}」，設定檔是 `${ctx.filePath.name}`" +
                "（不要修改其中的 boardId）。",
        )
        // The chip is dropped when the device is empty or already appears in the board name, so it
        // is not repeated.
        val chip = board.device.takeIf { it.isNotEmpty() && !board.name.contains(it) }
        appendLine(
            "- 開發板：${board.name}" +
                (chip?.let { "，晶片 $it" } ?: "") +
                (if (board.clockMhz > 0) "，時脈 ${board.clockMhz.toString().removeSuffix(".0")} MHz" else ""),
        )
        appendLine("- 頂層模組：`${p.top}`；測試平台：`${p.testbenchTop}`")
        appendLine("- 原始檔：${brief(p.sources)}；測試檔：${brief(p.testbenchSources)}")
        appendLine("- 腳位檔：`${p.constraints}`；建置產物在 `build/`")
        // This needs all three: a layout, the board id "know-n3010", and a component of kind
        // "beep".
        if (layout != null && layout.board == "know-n3010" && layout.components.any { it.kind == "beep" }) {
            appendLine("- 板上沒有裝蜂鳴器：燒錄的設計 beep 腳要保持 1，蜂鳴器只能在模擬中示範。")
        }
        if (tools) {
            appendLine()
            appendLine(
                "可以用的 CYSARA 工具：cysara_project_info、cysara_lint、cysara_simulate、" +
                    "cysara_waveform、cysara_build、cysara_read_report、cysara_detect_probe、" +
                    "cysara_program（每次都會請使用者確認）、cysara_clean。",
            )
            // Board-tool names need only a layout. They do not depend on which board it is.
            if (layout != null) {
                appendLine(
                    "操作開發板檢視上的虛擬開發板（學生會即時看到）：cysara_board_start、" +
                        "cysara_board_press、cysara_board_input、cysara_board_run、cysara_board_state、" +
                        "cysara_board_stop；按鍵、LED 用板上印的名稱（KEY1、LED0）。",
                )
            }
            // The last line uses append, so the brief has no trailing newline.
            append("改完程式先用 cysara_lint；查行為用 cysara_simulate 搭配 cysara_waveform；不要自己找 verilator 或 yosys 指令來跑。")
        }
    }

    /**
     * Wraps each path in backticks and joins them with "、", so ["a.v", "b.v"] gives `a.v`、`b.v`.
     * An empty list gives "（無）".
     */
    private fun brief(list: List<String>): String =
        list.joinToString("、") { "`$it`" }.ifEmpty { "（無）" }
}
