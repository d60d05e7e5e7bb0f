/*
 * Adds a Welcome screen tab that lists each toolchain part with an icon and either its location or
 * the reason it cannot be used. The tab keeps one panel, and refresh empties and rebuilds it from
 * the current settings. A rebuild happens when the component is first built, after every button or
 * link action, and when ToolchainGuide calls back through onInstalled. statuses builds the rows:
 * partStatus handles the parts that ToolchainSetup reports on, while Quartus and the qdz file are
 * checked directly. The listener is removed when the welcome screen's disposable is disposed.
 */
package cysara.settings

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.WelcomeScreen
import com.intellij.openapi.wm.WelcomeScreenTab
import com.intellij.openapi.wm.WelcomeTabFactory
import com.intellij.openapi.wm.impl.welcomeScreen.TabbedWelcomeScreen
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.nio.file.Paths
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingConstants
import cysara.CysaraBundle
import cysara.core.Host
import cysara.core.PartState
import cysara.core.QuartusInstall
import cysara.core.ToolLocator
import cysara.core.ToolSettings
import cysara.core.ToolchainPart
import cysara.core.ToolchainSetup
import cysara.core.WineRuntime

/**
 * Toolchain overview on the Welcome screen.
 */
class CysaraToolchainTabFactory : WelcomeTabFactory {
  override fun createWelcomeTabs(ws: WelcomeScreen, parentDisposable: Disposable): List<WelcomeScreenTab> {
    val title = CysaraBundle.message("welcome.toolchain.tab")
    return listOf(object : TabbedWelcomeScreen.DefaultWelcomeScreenTab(title) {
      // The same container is returned by buildComponent and refilled by refresh, so the component
      // handed out stays current.
      private val content: JPanel = JPanel(BorderLayout())
      // Kept as a field so that the exact function passed to onInstalled can be passed to
      // removeListener later.
      private val listener: () -> Unit = { refresh() }

      init {
        // Rebuild the tab whenever an install finishes; detach with the welcome screen.
        ToolchainGuide.onInstalled(listener)
        Disposer.register(parentDisposable) { ToolchainGuide.removeListener(listener) }
      }

      override fun buildComponent(): JComponent {
        refresh()
        return content
      }

      private fun refresh() {
        // The old panel is removed so that each rebuild starts from an empty container.
        content.removeAll()
        content.add(panel {
          row {
            label(CysaraBundle.message("welcome.toolchain.title")).applyToComponent {
              font = JBUI.Fonts.label(20f).asBold()
            }
          }
          row { text(CysaraBundle.message("welcome.toolchain.description")) }
          for (status in statuses()) {
            row(status.name) { cell(JBLabel(status.text, status.icon, SwingConstants.LEFT)) }
          }
          // Computed once per rebuild, so Install all acts on the parts that were missing when the
          // tab was last refreshed.
          val missing = ToolchainSetup.missing(CysaraToolSettings.getInstance().tools)
          row {
            button(CysaraBundle.message("toolchain.install.all")) {
              ToolchainGuide.installAll(null, missing)
              // The immediate rebuild re-evaluates the enabled state, so the button stays disabled
              // while an install is running.
              refresh()
            }.enabled(missing.isNotEmpty() && !ToolchainGuide.isInstalling)
            button(CysaraBundle.message("welcome.toolchain.refresh")) { refresh() }
            link(CysaraBundle.message("welcome.toolchain.settings")) {
              ShowSettingsUtil.getInstance().showSettingsDialog(null, CysaraToolchainConfigurable::class.java)
              // Runs after showSettingsDialog returns, so changes made in the dialog appear in the
              // tab.
              refresh()
            }
          }
        }.withBorder(JBUI.Borders.empty(32)))
        // Needed because the children changed after layout; otherwise the old layout and image can
        // remain on screen.
        content.revalidate()
        content.repaint()
      }
    })
  }

  private fun installed(name: String, location: String): Status =
    Status(name, AllIcons.General.InspectionsOK, CysaraBundle.message("welcome.toolchain.installed", location))

  private fun missing(name: String, reason: String): Status =
    Status(name, AllIcons.General.Warning, reason)

  /**
   * Reports the verified location of each tool.
   *
   * Only an actually installed tool shows a path; anything else explains what
   * is wrong instead.
   */
  private fun statuses(): List<Status> {
    // Settings are read again on every call, so each refresh reflects the current values.
    val tools = CysaraToolSettings.getInstance().tools
    val onWindows = Host.isWindows
    // On Windows, Quartus is checked as a native install. Elsewhere it is checked through Wine, so
    // Wine support and a Wine executable are verified before the Quartus files.
    val quartus: Status = if (onWindows) {
      val name = CysaraBundle.message("welcome.toolchain.quartus")
      val install = QuartusInstall.forCurrent(tools)
      // Counts as installed only when no files are reported missing; the bin directory is then
      // shown as its location.
      if (install.missingFiles().isEmpty()) installed(name, install.binDirectory.toString())
      else missing(name, CysaraBundle.message("welcome.toolchain.not.installed"))
    } else {
      val name = CysaraBundle.message("welcome.toolchain.quartus.wine")
      val runtime = WineRuntime(tools)
      val install = QuartusInstall(runtime)
      // The first failing check sets the reason. For example, if Wine is supported but no
      // executable is found, the row says Wine is missing and the files are not checked.
      when {
        !QuartusInstall.supported -> missing(name, CysaraBundle.message("welcome.toolchain.wine.unsupported"))
        runtime.executable() == null -> missing(name, CysaraBundle.message("welcome.toolchain.wine.missing"))
        install.missingFiles().isNotEmpty() -> missing(name, CysaraBundle.message("welcome.toolchain.not.installed"))
        else -> installed(name, install.binDirectory.toString())
      }
    }
    // One locator is shared by the Verilator and openFPGALoader lookups.
    val resolver = ToolLocator(tools)
    // The list order is the display order: Verilator, YoWASP, openFPGALoader, Quartus, then the
    // qdz file.
    return listOf(
      partStatus(
        tools,
        ToolchainPart.VERILATOR,
        "welcome.toolchain.verilator",
        { resolver.find("verilator") }
      ),
      partStatus(
        tools,
        ToolchainPart.YOWASP,
        "welcome.toolchain.yowasp",
        { tools.resolvedYowaspDirectory.toString() }
      ),
      partStatus(
        tools,
        ToolchainPart.OPENFPGALOADER,
        "welcome.toolchain.openfpgaloader",
        { resolver.find("openFPGALoader") }
      ),
      quartus,
      run {
        val name = CysaraBundle.message("welcome.toolchain.qdz")
        // Accepted only when the path is non-blank and names an existing regular file; a directory
        // or stale path falls back to the unset message.
        val qdz = tools.resolvedCycloneQdz.takeIf { it.isNotBlank() && Paths.get(it).toFile().isFile }
        // An unset qdz uses the information icon, not a warning.
        if (qdz != null) installed(name, qdz) else Status(name, AllIcons.General.Information, CysaraBundle.message("welcome.toolchain.qdz.unset"))
      },
    )
  }

  /**
   * Status of a toolchain part, taken from [ToolchainSetup].
   */
  private fun partStatus(
    tools: ToolSettings,
    part: ToolchainPart,
    nameKey: String,
    location: () -> String?
  ): Status {
    val name = CysaraBundle.message(nameKey)
    // location is called only in the INSTALLED case, so no lookups run for outdated or missing
    // parts.
    return when (ToolchainSetup.state(part, tools)) {
      // A null location from the locator is shown as an empty string in the installed message.
      PartState.INSTALLED -> installed(name, location() ?: "")
      // Outdated parts get the same warning icon as missing ones; only the text differs.
      PartState.OUTDATED -> missing(name, CysaraBundle.message("welcome.toolchain.outdated"))
      PartState.MISSING -> missing(name, CysaraBundle.message("welcome.toolchain.not.installed"))
    }
  }

  /**
   * Holds one row's label, icon and text; refresh reads it to build a label cell.
   */
  internal class Status(
    val name: String,
    val icon: Icon,
    val text: String
  )
}
