package cysara.board

import java.awt.geom.Point2D

/** Saving the diagram layout routes to the editor. */
internal class SaveDiagramLayoutHandler(private val editor: BoardViewEditor) : (Map<String, Point2D>) -> Unit {
    /**
     * Passes the same map to the editor; nothing is copied here.
     */
    override fun invoke(layout: Map<String, Point2D>) = editor.saveDiagramLayout(layout)
}
