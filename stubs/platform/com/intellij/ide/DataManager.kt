// Stand-in for the IntelliJ Platform: the data context of a component: that of the nearest enclosing
// component with a registered data provider (the launcher registers each project window's).
package com.intellij.ide

import com.intellij.openapi.actionSystem.DataContext
import java.awt.Component
import javax.swing.JComponent

class DataManager private constructor() {
    fun getDataContext(component: Component?): DataContext {
        var current = component
        while (current != null) {
            ((current as? JComponent)?.getClientProperty(PROVIDER) as? DataContext)?.let { return it }
            current = current.parent
        }
        return DataContext.EMPTY_CONTEXT
    }

    companion object {
        private const val PROVIDER = "DataManager.provider"
        private val instance = DataManager()

        @JvmStatic
        fun getInstance(): DataManager = instance

        @JvmStatic
        fun registerDataProvider(component: JComponent, provider: DataContext) {
            component.putClientProperty(PROVIDER, provider)
        }
    }
}
