// Stand-in for the IntelliJ Platform (launcher): the window of one project: the menu bar (the host's File menu,
// then the plug-in's groups as plugin.xml places them), the editor area between the tool window sides and
// their stripes of buttons, notifications, and the status bar.
package com.intellij.idea

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.ide.util.projectWizard.WebProjectTemplate
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.welcomeScreen.TabbedWelcomeScreen
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.Timer
import javax.swing.WindowConstants
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener

/**
 * The window of one project or, with a null project, a welcome window: it builds its menus from a
 * fixed File list and the plug-in's action groups, lays out the editor area among the tool window
 * sides, and stacks notifications as balloons in a separate window at the bottom right.
 */
class ProjectFrame(val project: Project?) {
    private val frame = JFrame(listOfNotNull(project?.name, PluginXml.descriptor?.name?.ifEmpty { null } ?: "Host").joinToString(" — "))

    /** What the window's actions see: the project, the selected file and its text editor. */
    val dataContext: DataContext = DataContext { id ->
        val editors = project?.let { FileEditorManager.getInstance(it) }
        // Only these three keys get values and every other data key gives null here, whereas the
        // platform's frame context also supplies keys such as the PSI file or the array of
        // selected files.
        when (id) {
            CommonDataKeys.PROJECT.name -> project
            CommonDataKeys.VIRTUAL_FILE.name -> editors?.selectedFiles?.firstOrNull()
            CommonDataKeys.EDITOR.name -> editors?.selectedTextEditor
            else -> null
        }
    }

    val statusBar = HostStatusBar(project, this)

    private val notifications = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
    }
    private val shownNotifications = HashMap<Notification, JComponent>()

    /** The notifications float in a window of their own at the bottom right of the frame. */
    private val balloons = javax.swing.JWindow(frame).apply { focusableWindowState = false }

    /** The welcome screen this window shows while no project is open. */
    private var welcomeScreen: TabbedWelcomeScreen? = null

    init {
        frame.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = close()
            // The platform saves documents when its window loses the focus.
            override fun windowDeactivated(e: WindowEvent) = FileDocumentManager.getInstance().saveAllDocuments()
        })
        frame.jMenuBar = menuBar()
        com.intellij.ide.DataManager.registerDataProvider(frame.rootPane, dataContext)
        val content = JPanel(BorderLayout())
        content.add(if (project != null) workArea(project) else welcome(), BorderLayout.CENTER)
        content.add(statusBar.component, BorderLayout.SOUTH)
        frame.contentPane = content
        frame.size = Dimension(1280, 820)
        frame.setLocationRelativeTo(null)
        frame.addComponentListener(object : java.awt.event.ComponentAdapter() {
            override fun componentResized(e: java.awt.event.ComponentEvent) = placeNotifications()
            override fun componentMoved(e: java.awt.event.ComponentEvent) = placeNotifications()
        })
        balloons.contentPane = notifications
    }

    fun show() {
        frame.isVisible = true
        project?.let { statusBar.installWidgets(it) }
    }

    fun dispose() {
        welcomeScreen?.let { com.intellij.openapi.util.Disposer.dispose(it) }
        balloons.dispose()
        statusBar.dispose()
        frame.dispose()
    }

    private fun close() {
        if (project != null) ProjectManagerEx.getInstanceEx().closeProject(project) else Main.exit()
    }

    // ---- tool windows and editor area

    private fun workArea(project: Project): JComponent {
        val tools = ToolWindowManager.getInstance(project)
        val left = tools.side("left").apply { preferredSize = Dimension(320, 0) }
        val right = tools.side("right").apply { preferredSize = Dimension(420, 0) }
        val bottom = tools.side("bottom").apply { preferredSize = Dimension(0, 240) }
        val editors = FileEditorManager.getInstance(project).component
        val middle = JSplitPane(JSplitPane.VERTICAL_SPLIT, editors, bottom).apply { resizeWeight = 1.0; border = null }
        val inner = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, middle, right).apply { resizeWeight = 1.0; border = null }
        val outer = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, inner).apply { resizeWeight = 0.0; border = null }
        project.messageBus.connect(project).subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
            override fun stateChanged(toolWindowManager: ToolWindowManager) {
                listOf(middle, inner, outer).forEach { it.resetToPreferredSizes() }
            }
        })
        return JPanel(BorderLayout()).apply {
            add(outer, BorderLayout.CENTER)
            add(tools.stripe("left"), BorderLayout.WEST)
            add(tools.stripe("right"), BorderLayout.EAST)
            add(tools.stripe("bottom"), BorderLayout.SOUTH)
        }
    }

    private fun welcome(): JComponent {
        val screen = TabbedWelcomeScreen().also { welcomeScreen = it }
        val buttons = JPanel(FlowLayout(FlowLayout.CENTER, 16, if (screen.tabs.isEmpty()) 200 else 12)).apply {
            add(JButton("Open Folder…").apply { addActionListener { openFolder() } })
            if (templates().isNotEmpty()) add(JButton("New Project…").apply { addActionListener { newProject() } })
        }
        if (screen.tabs.isEmpty()) return buttons
        return JPanel(BorderLayout()).apply {
            add(buttons, BorderLayout.NORTH)
            add(screen.getWelcomePanel(), BorderLayout.CENTER)
        }
    }

    /** The registered welcome screen tabs, in a window of their own. */
    private fun showWelcomeScreen() {
        val screen = TabbedWelcomeScreen()
        JFrame("Welcome").apply {
            contentPane = screen.getWelcomePanel()
            size = Dimension(900, 640)
            setLocationRelativeTo(frame)
            addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) = com.intellij.openapi.util.Disposer.dispose(screen)
            })
            defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            isVisible = true
        }
    }

    // ---- menus

    private fun menuBar(): JMenuBar {
        val bar = JMenuBar()
        val manager = ActionManager.getInstance()
        // The File menu here is a fixed host list plus the children of the plug-in's FileMenu
        // group; in the platform the whole File menu is the FileMenu action group.
        bar.add(JMenu("File").apply {
            addMenuListener(refill(this) { menu ->
                menu.add(JMenuItem("Open Folder…").apply { addActionListener { openFolder() } })
                if (templates().isNotEmpty()) menu.add(JMenuItem("New Project…").apply { addActionListener { newProject() } })
                if (project != null) menu.add(JMenuItem("Open File…").apply { addActionListener { openFile(project) } })
                if (project != null) menu.add(JMenuItem("Close Project").apply { addActionListener { close() } })
                menu.add(JMenuItem("Welcome Screen…").apply { addActionListener { showWelcomeScreen() } })
                menu.add(JMenuItem("Settings…").apply { addActionListener { HostEditorMenus.showSettings(project) } })
                val own = manager.group("FileMenu").getChildren(null)
                if (own.isNotEmpty()) { menu.addSeparator(); fill(menu, own) }
                menu.addSeparator()
                menu.add(JMenuItem("Save All").apply { addActionListener { FileDocumentManager.getInstance().saveAllDocuments() } })
                menu.add(JMenuItem("Exit").apply { addActionListener { Main.exit() } })
            })
        })
        if (project != null) HostEditorMenus(project) { frame }.menus().forEach { bar.add(it) }
        for (child in manager.group("MainMenu").getChildren(null)) {
            if (child is ActionGroup) bar.add(groupMenu(child))
        }
        // Each of these menus appears only when its group has children, while in the platform
        // Tools, Window and Help are always in the menu bar.
        for ((id, name) in listOf("ToolsMenu" to "Tools", "WindowMenu" to "Window", "HelpMenu" to "Help")) {
            val group = manager.group(id)
            if (group.getChildren(null).isNotEmpty()) bar.add(groupMenu(group, name))
        }
        return bar
    }

    private fun groupMenu(group: ActionGroup, name: String? = null): JMenu =
        JMenu(name ?: group.templatePresentation.text).apply {
            addMenuListener(refill(this) { menu -> fill(menu, group.getChildren(null)) })
        }

    /** Rebuilds a menu each time it opens, so every action's update runs first. */
    private fun refill(menu: JMenu, build: (JMenu) -> Unit) = object : MenuListener {
        override fun menuSelected(e: MenuEvent) {
            menu.removeAll()
            build(menu)
        }

        override fun menuDeselected(e: MenuEvent) {}
        override fun menuCanceled(e: MenuEvent) {}
    }

    private fun fill(menu: JMenu, actions: Array<AnAction>) {
        for (action in actions) {
            if (action is Separator) { menu.addSeparator(); continue }
            val event = AnActionEvent(dataContext, action.templatePresentation.clone(), "MainMenu")
            if (!ActionUtil.update(action, event) || !event.presentation.isVisible) continue
            if (action is ActionGroup) {
                if (action.isPopup) menu.add(groupMenu(action, event.presentation.text)) else fill(menu, action.getChildren(null))
                continue
            }
            menu.add(JMenuItem(event.presentation.text, event.presentation.icon).apply {
                isEnabled = event.presentation.isEnabled
                toolTipText = event.presentation.description
                addActionListener {
                    ActionUtil.performAction(action, AnActionEvent(dataContext, action.templatePresentation.clone(), "MainMenu", null))
                }
            })
        }
    }

    // ---- opening and creating projects

    private fun openFolder() {
        // A plain Swing chooser picks the folder here, where the platform's Open uses its own file
        // chooser dialog.
        val chooser = JFileChooser(project?.projectDir?.parent?.toFile()).apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) return
        Main.openFolder(chooser.selectedFile.toPath(), null)
    }

    /** Opens a file of the project in the editor area, through the editor providers that accept it. */
    private fun openFile(project: Project) {
        val descriptor = com.intellij.openapi.fileChooser.FileChooserDescriptorFactory.createSingleFileDescriptor()
        val file = com.intellij.openapi.fileChooser.FileChooser.chooseFile(descriptor, project, frame, null) ?: return
        FileEditorManager.getInstance(project).openFile(file, true)
    }

    private fun templates(): List<WebProjectTemplate<*>> =
        PluginXml.extensions<Any>("com.intellij.directoryProjectGenerator").filterIsInstance<WebProjectTemplate<*>>()

    private fun newProject() {
        NewProjectDialog(templates()).showAndCreate()?.let { (path, generate) ->
            // The template writes its files before the startup activities look at them.
            ProjectManagerEx.getInstanceEx().openProject(path, OpenProjectTask { isNewProject = true; beforeOpen = generate })
        }
    }

    // ---- notifications

    fun showNotification(notification: Notification) {
        val color = when (notification.type) {
            NotificationType.ERROR -> Color(0xF5, 0xD7, 0xD7)
            NotificationType.WARNING -> Color(0xF8, 0xEC, 0xC8)
            else -> Color(0xE4, 0xEF, 0xFA)
        }
        val balloon = JPanel(BorderLayout(6, 4)).apply {
            background = color
            border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(6, 8, 6, 8))
            val text = listOf(notification.title, notification.content).filter { it.isNotEmpty() }.joinToString("<br>")
            add(JLabel("<html><body style='width: 300px'>$text</body></html>"), BorderLayout.CENTER)
            add(JButton("×").apply {
                isBorderPainted = false; isContentAreaFilled = false
                addActionListener { removeNotification(notification) }
            }, BorderLayout.EAST)
            if (notification.actions.isNotEmpty()) add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                isOpaque = false
                notification.actions.forEach { action ->
                    add(JButton(action.templatePresentation.text).apply {
                        addActionListener {
                            ActionUtil.performAction(action, AnActionEvent(dataContext, action.templatePresentation.clone(), "Notification"))
                        }
                    })
                }
            }, BorderLayout.SOUTH)
        }
        shownNotifications[notification] = balloon
        notifications.add(balloon)
        placeNotifications()
        statusBar.showStatus(notification.content)
        if (notification.type == NotificationType.INFORMATION && notification.actions.isEmpty()) {
            Timer(15_000) { removeNotification(notification) }.apply { isRepeats = false; start() }
        }
    }

    fun expireNotification(notification: Notification) = removeNotification(notification)

    private fun removeNotification(notification: Notification) {
        shownNotifications.remove(notification)?.let { notifications.remove(it) }
        placeNotifications()
    }

    private fun placeNotifications() {
        if (shownNotifications.isEmpty() || !frame.isShowing) {
            balloons.isVisible = false
            return
        }
        balloons.pack()
        val at = frame.locationOnScreen
        balloons.setLocation(at.x + frame.width - balloons.width - 16, at.y + frame.height - balloons.height - 40)
        balloons.isVisible = true
    }

    val window: JFrame get() = frame
}
