// Stand-in for the IntelliJ Platform: simple stored settings, per application (config/options/
// properties.properties) or per project (config/projects/<name>-<hash>/properties.properties).
package com.intellij.ide.util

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties

class PropertiesComponent private constructor(private val file: Path) {
    private val values = Properties().apply {
        if (Files.exists(file)) Files.newInputStream(file).use { load(it) }
    }

    @Synchronized
    fun getValue(name: String): String? = values.getProperty(name)

    fun getValue(name: String, defaultValue: String): String = getValue(name) ?: defaultValue

    fun getBoolean(name: String, defaultValue: Boolean = false): Boolean = getValue(name)?.toBooleanStrictOrNull() ?: defaultValue

    fun getInt(name: String, defaultValue: Int): Int = getValue(name)?.toIntOrNull() ?: defaultValue

    fun getFloat(name: String, defaultValue: Float): Float = getValue(name)?.toFloatOrNull() ?: defaultValue

    fun getList(name: String): List<String>? = getValue(name)?.let { if (it.isEmpty()) emptyList() else it.split('\n') }

    fun setList(name: String, values: Collection<String>?) =
        if (values == null) unsetValue(name) else setValue(name, values.joinToString("\n"))

    /** Stores [value]; null removes the setting. */
    @Synchronized
    fun setValue(name: String, value: String?) {
        if (value == null) values.remove(name) else values.setProperty(name, value)
        // Writes the whole file on every change, whereas the platform's component keeps values in
        // memory and persists them when settings are saved.
        save()
    }

    fun setValue(name: String, value: Boolean) = setValue(name, value.toString())

    fun setValue(name: String, value: Int, defaultValue: Int) =
        if (value == defaultValue) unsetValue(name) else setValue(name, value.toString())

    fun setValue(name: String, value: Float, defaultValue: Float) =
        if (value == defaultValue) unsetValue(name) else setValue(name, value.toString())

    /** Stores [value], or removes the setting when it equals [defaultValue]. */
    fun setValue(name: String, value: String?, defaultValue: String?) =
        if (value == defaultValue) unsetValue(name) else setValue(name, value)

    fun setValue(name: String, value: Boolean, defaultValue: Boolean) =
        if (value == defaultValue) unsetValue(name) else setValue(name, value.toString())

    @Synchronized
    fun unsetValue(name: String) {
        if (values.remove(name) != null) save()
    }

    private fun save() {
        Files.createDirectories(file.parent)
        Files.newOutputStream(file).use { values.store(it, null) }
    }

    companion object {
        @JvmStatic
        fun getInstance(): PropertiesComponent = ApplicationManager.getApplication().hostComponent("PropertiesComponent") {
            PropertiesComponent(Paths.get(PathManager.getConfigPath(), "options", "properties.properties"))
        }

        @JvmStatic
        fun getInstance(project: Project): PropertiesComponent = project.hostComponent("PropertiesComponent") {
            val id = project.name + "-" + Integer.toHexString(project.projectDir.toString().hashCode())
            PropertiesComponent(Paths.get(PathManager.getConfigPath(), "projects", id, "properties.properties"))
        }
    }
}
