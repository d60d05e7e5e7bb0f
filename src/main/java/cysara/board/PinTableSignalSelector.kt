package cysara.board

/** Selecting a pin-table row selects its signal. */
internal class PinTableSignalSelector(private val editor: BoardViewEditor) : (String?) -> Unit {
    /**
     * Takes the same route as the diagram selector, so both views select alike.
     */
    override fun invoke(signal: String?) = editor.selectSignal(signal)
}
