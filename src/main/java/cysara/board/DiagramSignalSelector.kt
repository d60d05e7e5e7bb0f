package cysara.board

/** Selecting in the diagram selects its signal. */
internal class DiagramSignalSelector(private val editor: BoardViewEditor) : (String?) -> Unit {
    /**
     * Null is forwarded as-is; the editor decides what it means.
     */
    override fun invoke(signal: String?) = editor.selectSignal(signal)
}
