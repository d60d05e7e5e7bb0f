package cysara.board

/** Navigating from the pin table moves to that index. */
internal class NavigateHandler(private val editor: BoardViewEditor) : (Int) -> Unit {
    /**
     * The index is forwarded unchecked; the editor handles its range.
     */
    override fun invoke(index: Int) = editor.navigate(index)
}
