/*
 * Function object mapping a Label to text through the painter's label method.
 */
package cysara.blocks

class RelayoutLabelReference(private val painter: BlockPainter) : (Label) -> String {
    override fun invoke(p: Label) = painter.label(p)
}
