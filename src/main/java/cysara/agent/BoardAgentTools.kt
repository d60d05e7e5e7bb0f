package cysara.agent

import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlinx.serialization.Serializable
import cysara.CysaraBundle
import cysara.board.LiveBoards
import cysara.core.BoardLayout
import cysara.core.BoardMapping
import cysara.core.Cancellation
import cysara.core.LayoutComponent
import cysara.core.LiveBoard
import cysara.core.PinFrame
import cysara.core.ProjectContext
import cysara.core.Seg7Text
import cysara.core.constraintPins

/**
 * The live board of the board view, driven by an agent through the MCP board tools. Every call
 * blocks (run it on IO); a refusal is an [IllegalStateException] whose message the agent reads.
 */
object BoardAgentTools {

    /** A key or switch: its name on the board, its signal, and whether it is down / on. */
    @Serializable
    data class Control(val name: String, val signal: String, val down: Boolean)

    /** An LED: lit right now, and its brightness, the share of the time it was lit. */
    @Serializable
    data class Led(val name: String, val signal: String, val on: Boolean, val brightness: Double)

    /** A 7-segment display: one character per digit, "?" for a pattern that is no character. */
    @Serializable
    data class Display(val name: String, val text: String)

    /** What the student sees on the board; only components wired to a signal are listed. */
    @Serializable
    data class BoardState(
        val keys: List<Control>,
        val switches: List<Control>,
        val leds: List<Led>,
        val displays: List<Display>,
        val simulatedMs: Long,
        val running: Boolean,
        val error: String? = null,
    )

    /** The frames a [press] or [run] went through, so that the state covers that span. */
    class Run(val frame: PinFrame?)

    /** Longest [run], in milliseconds of board time. */
    private const val MAX_RUN_MS = 10_000L

    /**
     * Only bundled layouts are known; a board without one is refused with a message the agent
     * reads.
     */
    fun layout(ctx: ProjectContext): BoardLayout =
        BoardLayout.bundled(ctx.board.id) ?: error(CysaraBundle.message("mcp.board.layout", ctx.board.name))

    /** The project's pin file, the board view's file. */
    fun qsf(ctx: ProjectContext): Path =
        ctx.definition.constraints.takeIf { it.isNotBlank() }?.let(ctx::resolve)?.takeIf { it.isRegularFile() }
            ?: error(CysaraBundle.message("mcp.board.qsf"))

    /** Starts the live board of the project's pin file, or joins the running one. */
    fun start(project: Project, ctx: ProjectContext, stop: Cancellation): LiveBoard {
        val layout = layout(ctx)
        val qsf = qsf(ctx)
        // The second argument is true only for a `.cst` pin file, in any letter case.
        val mapping = BoardMapping(layout, constraintPins(qsf.readText(), qsf.extension.equals("cst", ignoreCase = true)))
        // The callback and the read below share this list's lock, so lines still arriving during a
        // failure can't corrupt it.
        val log = ArrayList<String>()
        return try {
            LiveBoards.getInstance(project).getOrStart(ctx, layout, qsf, mapping, { line -> synchronized(log) { log += line } }, stop)
        } catch (e: CancellationException) {
            // A cancellation goes out as it is, not reported as a failed start.
            throw e
        } catch (e: Exception) {
            // The end of the build log tells the agent why, as the board view shows it.
            val tail = synchronized(log) { log.takeLast(30) }.filter(String::isNotBlank).joinToString("\n")
            // Up to the last 30 log lines are taken before blanks are dropped, so fewer may show;
            // with none, only the failure text is sent.
            error(CysaraBundle.message("mcp.board.failed", e.message ?: e.toString()) + if (tail.isEmpty()) "" else "\n$tail")
        }
    }

    /** The running board of the project's pin file. */
    fun running(project: Project, ctx: ProjectContext): LiveBoard =
        LiveBoards.getInstance(project).get(qsf(ctx)) ?: error(CysaraBundle.message("mcp.board.none"))

    /** Presses or releases a key, or turns a switch on or off; returns once a frame has run with it. */
    fun input(board: LiveBoard, component: String, pressed: Boolean) {
        val c = find(board, component, setOf("key", "switch"))
        // Keys are pressed with no latch; switches are set to the level.
        if (c.kind == "key") board.press(c, pressed, latch = false) else board.set(c, pressed)
        board.agentAction = LiveBoard.AgentAction(c.id, CysaraBundle.message(if (pressed) "mcp.board.down" else "mcp.board.up", c.label))
        // Returns only after a frame has run, so a following state already shows the change.
        board.nextFrame()
    }

    /** Holds a key down for [ms] of board time, then releases it. */
    fun press(board: LiveBoard, component: String, ms: Long): Run {
        val c = find(board, component, setOf("key"))
        // Clamped to 1..10 000 ms: 0 holds for 1 ms, 60 000 for 10 000.
        val hold = ms.coerceIn(1, MAX_RUN_MS)
        board.agentAction = LiveBoard.AgentAction(c.id, CysaraBundle.message("mcp.board.press", c.label, hold))
        // The release and its frame run inside the capture, so the joined frame covers the key
        // going up too.
        return frames(board) {
            board.press(c, true, latch = false)
            advance(board, hold)
            board.press(c, false, latch = false)
            board.nextFrame()
        }
    }

    /** Lets the board run for [ms] of board time, at most ten seconds. */
    fun run(board: LiveBoard, ms: Long): Run {
        val span = ms.coerceIn(1, MAX_RUN_MS)
        board.agentAction = LiveBoard.AgentAction(null, CysaraBundle.message("mcp.board.run", span))
        return frames(board) { advance(board, span) }
    }

    fun state(board: LiveBoard, ctx: ProjectContext, run: Run? = null): BoardState {
        // With a run, the frames joined across it; otherwise the board's latest frame, which may
        // be null.
        val frame = run?.frame ?: board.frame
        val mapping = board.mapping
        // Every signal on the pins, without repeats, comma-joined; empty means the component is
        // unwired.
        fun signal(pins: List<String>) = pins.flatMap { mapping.signalsAt(it) }.distinct().joinToString()
        fun controls(kind: String) = board.layout.components.filter { it.kind == kind }
            .mapNotNull { c -> signal(c.pins.take(1)).takeIf(String::isNotEmpty)?.let { Control(c.label, it, board.isDown(c) == true) } }
        val leds = board.layout.components.filter { it.kind == "led" }.mapNotNull { c ->
            val pin = c.pins.firstOrNull() ?: return@mapNotNull null
            val wired = signal(listOf(pin)).takeIf(String::isNotEmpty) ?: return@mapNotNull null
            // An active-low LED is lit at '0'.
            val lit = if (c.activeLow) '0' else '1'
            // Brightness is rounded to two decimals, e.g. 0.4567 gives 0.46; with no frame the LED
            // reads off at 0.0.
            Led(c.label, wired, frame?.level(pin) == lit, Math.round((frame?.duty(pin, lit) ?: 0.0) * 100) / 100.0)
        }
        val displays = board.layout.components.filter { it.kind == "seg7" }
            .filter { c -> signal(c.shift.ifEmpty { c.digits + c.segments }).isNotEmpty() }
            .map { c ->
                val masks = frame?.seg7(c.digits, c.segments, c.activeLow, c.digitActiveLow ?: c.activeLow)
                Display(c.label, masks?.let(Seg7Text::text).orEmpty())
            }
        return BoardState(
            keys = controls("key"),
            switches = controls("switch"),
            leds = leds,
            displays = displays,
            simulatedMs = board.totalCycles * 1000 / board.hz,
            running = board.running,
            error = board.error,
        )
    }

    /** Stops the live board of the project's pin file. */
    fun stop(project: Project, ctx: ProjectContext): String {
        val boards = LiveBoards.getInstance(project)
        val qsf = qsf(ctx)
        // Stopping when nothing runs answers with a message, not an error.
        if (boards.get(qsf) == null) return CysaraBundle.message("mcp.board.none")
        boards.stop(qsf)
        return CysaraBundle.message("mcp.board.stopped")
    }

    /** A key or switch of [kinds] wired to a signal, by its board label, id or signal name. */
    private fun find(board: LiveBoard, name: String, kinds: Set<String>): LayoutComponent {
        val wanted = name.trim()
        // Only components wired to a signal can be found.
        val candidates = board.layout.components.filter { it.kind in kinds && board.isBound(it) }
        // A label or id match wins over a signal-name match; within each, the first in layout
        // order.
        return candidates.firstOrNull { it.label.equals(wanted, ignoreCase = true) || it.id.equals(wanted, ignoreCase = true) }
            ?: candidates.firstOrNull { c -> c.pins.take(1).flatMap { board.mapping.signalsAt(it) }.any { it.equals(wanted, ignoreCase = true) } }
            ?: error(CysaraBundle.message("mcp.board.component", wanted, candidates.joinToString { it.label }))
    }

    /** Board time [ms] as clock cycles, waited for with room for a design slower than real time. */
    private fun advance(board: LiveBoard, ms: Long) {
        // Cycles are hz × ms / 1000. The wait allows 30 000 plus 20 per board millisecond: a 10
        // 000 ms run gets 230 000.
        board.advance(board.hz * ms / 1000, 30_000 + ms * 20)
        // A board error during the run becomes a refusal the agent reads.
        board.error?.let { error(CysaraBundle.message("mcp.board.failed", it)) }
    }

    /** Runs [body] and joins the frames the board went through meanwhile into one. */
    private fun frames(board: LiveBoard, body: () -> Unit): Run {
        val frames = CopyOnWriteArrayList<PinFrame>()
        // The list accepts adds from whichever thread notifies listeners while this one runs the
        // body.
        val listener: (LiveBoard) -> Unit = { b -> b.frame?.let(frames::add) }
        board.listeners.add(listener)
        try {
            body()
        } finally {
            // Removed even when the body throws, so no stale listener keeps collecting.
            board.listeners.remove(listener)
        }
        // A frame notified twice counts once; with no frames the run carries null and the state
        // falls back to the board's frame.
        return Run(frames.takeIf { it.isNotEmpty() }?.let { list -> PinFrame(list.distinct().flatMap { it.samples }) })
    }
}
