package cysara.core

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Runs an [InteractiveSimulator] as a live board: component pins of the
 * [layout] are tied to the simulator's ports through a [LiveBinding] built
 * from the [BoardMapping].
 *
 * Input changes are queued and applied at the start of the next frame. [start]
 * runs the simulation in ~33 ms frames on a background thread; [advance] waits
 * until that loop has run a given number of cycles.
 */
class LiveBoard(
    val layout: BoardLayout,
    mapping: BoardMapping,
    private val sim: InteractiveSimulator,
) : Closeable {
    @Volatile var mapping: BoardMapping = mapping
        private set

    @Volatile var binding: LiveBinding = LiveBinding(mapping, sim.ports, sim.chain?.length ?: 0)
        private set

    /** Master clock frequency (simulated cycles per simulated second). */
    val hz: Long = layout.clock?.hz?.takeIf { it > 0 } ?: DEFAULT_HZ

    /** Free-run speed: each frame runs ≈ hz·2^step × the wall-clock frame. */
    @Volatile var speedStep: Int = 0

    @Volatile var frame: PinFrame? = null
        private set
    @Volatile var totalCycles: Long = 0
        private set
    @Volatile var finished: Boolean = false
        private set
    @Volatile var error: String? = null
        private set
    @Volatile var running: Boolean = false
        private set
    /** Simulated/wall-clock ratio of the last frame (>1 = faster than real time). */
    @Volatile var ratio: Double = 0.0
        private set

    /** The most recent agent action: the component it targets, its text and when it happened. */
    @Volatile var agentAction: AgentAction? = null
    data class AgentAction(val component: String?, val text: String, val at: Long = System.currentTimeMillis())

    private val inputValues = ConcurrentHashMap<String, Long>()
    private val pending = ConcurrentLinkedQueue<Pair<String, Long>>()
    /**
     * Holds the pins held down by a latch. Momentary releases in press() and the shown state both
     * read from it.
     */
    private val latched = ConcurrentHashMap.newKeySet<String>()

    private val lock = Object()

    /** Called from the run thread after every frame and when the run ends — dispatch to the UI. */
    val listeners = CopyOnWriteArrayList<(LiveBoard) -> Unit>()

    /** Simulated seconds since time zero. */
    val simulatedSeconds: Double get() = totalCycles.toDouble() / hz

    /** Release all keys and switches, then start the free-running loop on a daemon thread. */
    fun start() {
        // keys and switches start released
        layout.components.filter { it.kind == "key" || it.kind == "switch" }
            .forEach { c -> c.pins.firstOrNull()?.let { setPin(it, c.activeLow) } }
        running = true
        val t = Thread({ loop() }, "CYSARA live board")
        t.isDaemon = true
        t.start()
    }

    private fun loop() {
        try {
            while (running && sim.alive) {
                val t0 = System.nanoTime()
                // pending input changes apply first
                var e = pending.poll()
                while (e != null) { sim.set(e.first, e.second); e = pending.poll() }
                // the slider scales the clock: cycles/frame = hz·2^speedStep·33 ms
                val n = maxOf(1L, (hz * 2.0.pow(speedStep) * FRAME_MS / 1000).roundToLong())
                val frame = sim.run(n, 25)
                val b = binding
                // Reads binding once so a remap() running at the same time cannot mix two bindings
                // within one frame.
                this.frame = b.frame(frame, b.inputLevels(inputValues))
                val frameMs = (System.nanoTime() - t0) / 1e6
                // simulated seconds per wall-clock second, frame floored at 33 ms
                ratio = frame.cycles / (hz * maxOf(frameMs, FRAME_MS.toDouble()) / 1000)
                totalCycles = frame.total
                finished = frame.finished
                synchronized(lock) { lock.notifyAll() }
                listeners.forEach { it(this) }
                if (frame.finished) return
                // Work time counts against the 33 ms budget, so a frame that overruns starts the
                // next one at once with no sleep.
                val rest = FRAME_MS - (System.nanoTime() - t0) / 1_000_000
                if (rest > 0) Thread.sleep(rest)
            }
        } catch (e: Exception) {
            // An exception that arrives after close() cleared the running flag is treated as a
            // shutdown and leaves error unset.
            if (running) error = e.message ?: e.toString()
        } finally {
            running = false
            sim.close()
            synchronized(lock) { lock.notifyAll() }
            listeners.forEach { it(this) }
        }
    }

    /**
     * Swap the board mapping and rebuild the binding against the running
     * simulator's ports; the simulator itself is untouched.
     */
    fun remap(mapping: BoardMapping) {
        this.mapping = mapping
        // Mapping and binding are written one after the other without a lock, so a frame may pair
        // a new mapping with the old binding.
        binding = LiveBinding(mapping, sim.ports, sim.chain?.length ?: 0)
    }

    /** Drive a board pin to [level]; the change reaches the simulator in the next frame. */
    fun setPin(pin: String, level: Boolean) {
        binding.drive(pin, level, inputValues)?.let { (name, v) ->
            inputValues[name] = v
            pending.add(name to v)
        }
    }

    /**
     * Press or release [component]. With [latch], each press toggles the
     * latched state and releases are ignored; without it, the pin follows
     * [pressed], staying down while the component is latched.
     */
    fun press(component: LayoutComponent, pressed: Boolean, latch: Boolean) {
        val pin = component.pins.firstOrNull() ?: return
        val level = when {
            // When latched, a press toggles the latch: if it adds the pin the level is down,
            // otherwise the pin is removed and the level is up.
            latch && pressed -> if (latched.add(pin)) true else { latched.remove(pin); false }
            latch -> return // a release doesn't change a latched component
            else -> if (pressed) true else pin in latched
        }
        // Flips the logical level for active-low pins so that "pressed" always means the
        // component's active level.
        setPin(pin, level != component.activeLow)
    }

    /** Set a component's position directly; a switch stays latched while down. */
    fun set(component: LayoutComponent, down: Boolean) {
        val pin = component.pins.firstOrNull() ?: return
        // Only a switch that is set down latches; any other kind, or any set up, clears the latch
        // so a later momentary release goes back up.
        if (down && component.kind == "switch") latched.add(pin) else latched.remove(pin)
        setPin(pin, down != component.activeLow)
    }

    /** The shown (user-facing) state a component fill takes from the pin's live level. */
    fun isDown(component: LayoutComponent): Boolean? {
        val pin = component.pins.firstOrNull() ?: return null
        val level = binding.inputLevels(inputValues)[pin] ?: return null
        // Compares the live level with the component's polarity, so an active-low pin reading '0'
        // counts as down. The result is null if the pin has no input level.
        return (level == '1') != component.activeLow
    }

    /** Whether the component's pin is a driveable input. */
    fun isBound(component: LayoutComponent): Boolean =
        component.pins.firstOrNull()?.let { binding.isInput(it) } == true

    /**
     * Block until the run loop has advanced simulated time by [cycles] (or the
     * run stopped, the design finished, or [timeoutMs] elapsed). Returns the
     * cycles actually advanced.
     */
    fun advance(cycles: Long, timeoutMs: Long): Long {
        val start = totalCycles
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            // Progress is counted from totalCycles at entry, so cycles from frames that finish
            // during the wait add up across several wakeups.
            while (running && !finished && totalCycles - start < cycles) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                // The wait is capped at 100 ms so the running, finished and deadline checks are
                // repeated even if a notify is missed.
                lock.wait(minOf(left, 100))
            }
        }
        return totalCycles - start
    }

    /**
     * Wait for a frame of the run loop that applied the inputs queued before the call: the frame
     * running now may have taken the pending inputs before them, so the one after it is waited for too.
     */
    fun nextFrame(timeoutMs: Long = 2000): Long = advance(1, timeoutMs) + advance(1, timeoutMs)

    override fun close() {
        // Only clears the flag; the loop stops at its next check and closes the simulator from its
        // own thread.
        running = false
        synchronized(lock) { lock.notifyAll() }
    }

    companion object {
        /** Wall-clock interval per frame in free-run. */
        const val FRAME_MS = 33

        /** Clock frequency used when the layout gives none. */
        const val DEFAULT_HZ = 50_000_000L

        /** The clock port: the first port mapped to a layout clock pin, else a port named "clk"/"clock". */
        fun clockFor(layout: BoardLayout, mapping: BoardMapping, ports: List<ModelPort>): String? {
            val portNames = ports.map { it.name }.toSet()
            // Pins of the layout clock are tried in order; the first mapped signal that is also a
            // port wins before the name fallback.
            layout.clock?.pins?.forEach { p ->
                mapping.signalsAt(p).firstOrNull { it in portNames }?.let { return it }
            }
            return portNames.firstOrNull { it == "clk" || it == "clock" }
        }
    }
}
