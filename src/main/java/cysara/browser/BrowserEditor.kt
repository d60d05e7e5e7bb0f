/*
 * Builds a browser editor tab from a BrowserFile: an address bar and toolbars above a JCEF
 * browser. The browser and its client are owned by the editor through Disposer. CEF callbacks
 * arrive off the EDT, record navigation state and the page title, and post UI updates to the EDT.
 * When the file has in-memory content, a request handler serves it, the address bar is locked, and
 * load and script errors are logged.
 */
package cysara.browser

import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.ui.components.JBTextField
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefClient
import com.intellij.util.ui.JBUI
import cysara.CysaraBundle
import org.cef.CefSettings
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefDisplayHandlerAdapter
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import java.awt.BorderLayout
import java.beans.PropertyChangeListener
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * An editor tab hosting a JCEF browser with an address bar and a navigation toolbar.
 * When the file carries in-memory content, requests are answered from that content
 * through a request handler.
 */
class BrowserEditor(
    private val project: Project,
    private val file: BrowserFile,
) : UserDataHolderBase(), FileEditor {

    /**
     * Each editor gets its own client, so the load, display and request handlers added below
     * affect only this tab.
     */
    private val client: JBCefClient = JBCefApp.getInstance().createClient()
    private val browser: JBCefBrowser = JBCefBrowser.createBuilder()
        .setClient(client)
        .build()

    /** Shows the current page's address; pressing Enter loads what was typed. */
    private val address = JBTextField(file.startUrl)

    /**
     * Written from onLoadingStateChange and read by the back and forward actions' update, which
     * decides whether those buttons are enabled.
     */
    private var canBack = false
    private var canForward = false

    private val panel = JPanel(BorderLayout())

    init {
        // Registering as children of this editor disposes the client and browser when the tab
        // closes, which is why dispose() has nothing to do.
        Disposer.register(this, client)
        Disposer.register(this, browser)

        // Pressing Enter loads the normalized text, then moves focus to the page so later address
        // changes can update the bar again.
        address.addActionListener {
            browser.loadURL(CysaraBrowser.normalize(address.text))
            browser.component.requestFocusInWindow()
        }

        val back = action("browser.back", AllIcons.Actions.Back, enabled = { canBack }) {
            browser.cefBrowser.goBack()
        }
        val forward = action("browser.forward", AllIcons.Actions.Forward, enabled = { canForward }) {
            browser.cefBrowser.goForward()
        }
        val reload = action("browser.reload", AllIcons.Actions.Refresh, enabled = { true }) {
            browser.cefBrowser.reload()
        }
        // The target component gives the toolbar's actions the panel's data context.
        val navigation = ActionManager.getInstance()
            .createActionToolbar("CysaraBrowser", DefaultActionGroup(back, forward, reload), true)
            .also { it.setTargetComponent(panel) }
        // Opens the current page in the system browser; only for pages not served from memory.
        val external = ActionManager.getInstance()
            .createActionToolbar(
                "CysaraBrowser",
                DefaultActionGroup(action("browser.external", AllIcons.Ide.External_link_arrow,
                    enabled = { file.content == null }) {
                    BrowserUtil.browse(browser.cefBrowser.url ?: file.startUrl)
                }),
                true,
            )
            .also { it.setTargetComponent(panel) }

        panel.add(
            JPanel(BorderLayout()).apply {
                border = JBUI.Borders.compound(
                    JBUI.Borders.customLineBottom(JBUI.CurrentTheme.ToolWindow.headerBorderBackground()),
                    JBUI.Borders.empty(2, 4),
                )
                add(navigation.component, BorderLayout.WEST)
                add(address, BorderLayout.CENTER)
                add(external.component, BorderLayout.EAST)
            },
            BorderLayout.NORTH,
        )
        panel.add(browser.component, BorderLayout.CENTER)

        file.content?.let {
            // In-memory content is served by the request handler; its address is not editable.
            address.isEditable = false
            // The handler is added before the start URL loads at the end of init, so the first
            // request is already served from memory.
            client.addRequestHandler(MemoryContentHandler(it), browser.cefBrowser)
        }
        client.addLoadHandler(object : CefLoadHandlerAdapter() {
            override fun onLoadError(
                b: CefBrowser?,
                frame: CefFrame?,
                errorCode: CefLoadHandler.ErrorCode?,
                errorText: String?,
                failedUrl: String?,
            ) {
                // Load failures are only logged for in-memory content.
                if (file.content != null) {
                    LOG.warn("$failedUrl did not load: $errorCode $errorText")
                }
            }

            override fun onLoadingStateChange(
                b: CefBrowser?,
                isLoading: Boolean,
                back: Boolean,
                forward: Boolean,
            ) {
                canBack = back
                canForward = forward
                // Posting to the EDT makes the toolbar re-run each action's update, which reads
                // the new canBack and canForward values.
                ApplicationManager.getApplication().invokeLater(navigation::updateActionsAsync)
            }
        }, browser.cefBrowser)

        client.addDisplayHandler(object : CefDisplayHandlerAdapter() {
            // Keeps the address bar in step with the main frame's address, unless the user is typing.
            override fun onAddressChange(b: CefBrowser?, frame: CefFrame?, url: String?) {
                // A null frame is treated like the main frame; subframe address changes never
                // reach the address bar.
                if (frame != null && !frame.isMain) return
                val shown = url ?: return
                ApplicationManager.getApplication().invokeLater {
                    // While the address bar has focus, page navigation does not overwrite what the
                    // user is typing.
                    if (!address.hasFocus()) address.text = shown
                }
            }

            override fun onConsoleMessage(
                b: CefBrowser?,
                level: CefSettings.LogSeverity?,
                message: String?,
                source: String?,
                line: Int,
            ): Boolean {
                // Script errors are only logged for in-memory content.
                if (file.content != null && level == CefSettings.LogSeverity.LOGSEVERITY_ERROR) {
                    LOG.warn("$source:$line $message")
                }
                // Returning false leaves the message to CEF's default console handling.
                return false
            }

            // The tab title follows the page's title.
            override fun onTitleChange(b: CefBrowser?, title: String?) {
                // The title is stored before the presentation update is posted, so the tab title
                // provider reads the new value when the tab repaints.
                file.pageTitle = title
                ApplicationManager.getApplication().invokeLater({
                    FileEditorManagerEx.getInstanceEx(project).updateFilePresentation(file)
                }, project.disposed)
            }
        }, browser.cefBrowser)

        browser.loadURL(file.startUrl)
    }

    /**
     * Builds a toolbar action whose enabled state is re-evaluated on the EDT at every update; it
     * is DumbAware, so it stays usable during indexing.
     */
    private fun action(
        textKey: String,
        icon: Icon,
        enabled: () -> Boolean,
        run: () -> Unit,
    ): AnAction = object : AnAction(CysaraBundle.message(textKey), null, icon), DumbAware {
        override fun getActionUpdateThread() = ActionUpdateThread.EDT
        override fun update(e: AnActionEvent) {
            e.presentation.isEnabled = enabled()
        }
        override fun actionPerformed(e: AnActionEvent) = run()
    }

    override fun getComponent(): JComponent = panel

    override fun getPreferredFocusedComponent(): JComponent = browser.component

    override fun getName(): String = CysaraBundle.message("browser.tab")

    override fun getFile(): BrowserFile = file

    /**
     * No editor state is restored; a reopened tab starts again at the file's startUrl.
     */
    override fun setState(state: FileEditorState) {}

    override fun isModified() = false

    override fun isValid() = true

    override fun addPropertyChangeListener(listener: PropertyChangeListener) {}

    override fun removePropertyChangeListener(listener: PropertyChangeListener) {}

    override fun dispose() {}

}
