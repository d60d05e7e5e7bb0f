/*
 * Pins the three CYSARA tool windows to the right side in both the classic (V1) and new (V2)
 * default layouts.
 */
package cysara.project

import com.intellij.toolWindow.DefaultToolWindowLayoutBuilder
import com.intellij.toolWindow.DefaultToolWindowLayoutExtension

/** Places the CYSARA tool windows on the right in the default layouts. */
class CysaraToolWindowLayout : DefaultToolWindowLayoutExtension {

    override fun buildV1Layout(builder: DefaultToolWindowLayoutBuilder) = pinRight(builder)

    override fun buildV2Layout(builder: DefaultToolWindowLayoutBuilder) = pinRight(builder)

    private fun pinRight(builder: DefaultToolWindowLayoutBuilder) {
        // The empty block adds or updates each window with no further settings.
        listOf("CYSARA Agent", "CYSARA FPGA", "CYSARA Courses").forEach { id ->
            builder.right.addOrUpdate(id) {}
        }
    }
}
