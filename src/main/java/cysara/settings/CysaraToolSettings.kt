package cysara.settings

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.annotations.MapAnnotation
import cysara.core.ToolLocator
import cysara.core.ToolSettings
import cysara.core.readLegacyToolSettings

/**
 * Application-wide CYSARA tool settings, persisted to `cysara-tools.xml`.
 *
 * When no state exists yet ([noStateLoaded]), or loaded state is not yet marked
 * as migrated ([loadState]), the legacy tool settings are imported once.
 */
@Service(Service.Level.APP)
@com.intellij.openapi.components.State(
    name = "CysaraToolSettings",
    storages = [Storage("cysara-tools.xml")],
)
class CysaraToolSettings : SimplePersistentStateComponent<CysaraToolSettings.State>(State()) {

    class State : BaseState() {
        var suiteDirectory by string("")
        var yowaspDirectory by string("")
        /** Tool overrides; sorted before saving so the persisted XML is stable. */
        @get:MapAnnotation(sortBeforeSave = true)
        var overrides by map<String, String>()
        /**
         * String fields may come back null from BaseState, so the tools getter maps them through
         * orEmpty.
         */
        var probeSerial by string("")
        var probeBusDevice by string("")
        var cable by string("")
        /** Windows Quartus compiler: managed root, Wine prefix and the host
            Quartus bin override. Empty by default. */
        var managedRoot by string("")
        var winePrefix by string("")
        var quartusBinDirectory by string("")
        /** Cyclone-open compiler: the `flow` directory and the `.qdz` path.
            Empty by default. */
        var cycloneFlowDirectory by string("")
        var cycloneQdz by string("")
        var lintOnTheFly by property(true)
        var migrated by property(false)
    }

    /**
     * First run with no stored file: import the legacy settings.
     */
    override fun noStateLoaded() = migrate()

    override fun loadState(state: State) {
        super.loadState(state)
        // Already imported (marker set) → never re-read the legacy settings.
        if (!state.migrated) migrate()
    }

    /** One-time import of the legacy tool settings into app-level storage.
     *  Marks the import consumed so the legacy settings are not re-read. */
    private fun migrate() {
        // The flag is set before reading, so an unreadable legacy source is not retried on every
        // load. When reading throws, the flag stays set and the other settings stay as they were.
        state.migrated = true
        val legacy = try { readLegacyToolSettings() } catch (_: Throwable) { return } ?: return
        update(legacy)
    }

    val tools: ToolSettings
        get() = ToolSettings(
            suiteDirectory = state.suiteDirectory.orEmpty(),
            yowaspDirectory = state.yowaspDirectory.orEmpty(),
            overrides = state.overrides.toMutableMap(),
            probeSerial = state.probeSerial.orEmpty(),
            probeBusDevice = state.probeBusDevice.orEmpty(),
            cable = state.cable.orEmpty(),
            managedRoot = state.managedRoot.orEmpty(),
            winePrefix = state.winePrefix.orEmpty(),
            quartusBinDirectory = state.quartusBinDirectory.orEmpty(),
            cycloneFlowDirectory = state.cycloneFlowDirectory.orEmpty(),
            cycloneQdz = state.cycloneQdz.orEmpty(),
        )

    /** Replaces all tool settings with [settings]; blank overrides are dropped. */
    fun update(settings: ToolSettings) {
        state.suiteDirectory = settings.suiteDirectory
        state.yowaspDirectory = settings.yowaspDirectory
        // Cleared first so removed keys are dropped; overrides are replaced, not merged. For
        // example, {a="x", b=" "} stores only a.
        state.overrides.clear()
        state.overrides.putAll(settings.overrides.filterValues { it.isNotBlank() })
        state.probeSerial = settings.probeSerial
        state.probeBusDevice = settings.probeBusDevice
        state.cable = settings.cable
        state.managedRoot = settings.managedRoot
        state.winePrefix = settings.winePrefix
        state.quartusBinDirectory = settings.quartusBinDirectory
        state.cycloneFlowDirectory = settings.cycloneFlowDirectory
        state.cycloneQdz = settings.cycloneQdz
        // Direct writes to the map are not tracked, so the count is raised to make sure the new
        // state is saved.
        state.intIncrementModificationCount()
    }

    /** A locator bound to the current settings. */
    fun locator(): ToolLocator = ToolLocator(tools)

    companion object {
        fun getInstance(): CysaraToolSettings = service()
        @get:JvmName("instance")
        val instance: CysaraToolSettings get() = getInstance()
    }
}
