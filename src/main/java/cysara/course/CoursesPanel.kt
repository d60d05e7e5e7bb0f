/*
 * Shows a Swing tree of courses and their lessons, followed by a fixed group of bundled examples,
 * and runs the actions for whichever node is selected. load() fetches course lists from the
 * account and lab APIs on a pooled thread and merges them. Back on the UI thread it stores the
 * lesson-to-source map and the lesson-pack cache, then rebuilds the tree while keeping expansion
 * and selection. Selecting a node fills the detail label and picks which buttons are visible. The
 * buttons and double-click start background tasks that download a lesson pack and then copy it out
 * as a project, show its PDF handout, or play its video. License, account and lesson-progress
 * events on the message bus each trigger a reload.
 */
package cysara.course

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.jcef.JBCefApp
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.tree.TreeUtil
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.IOException
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.SwingConstants
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath
import cysara.CysaraBundle
import cysara.account.CysaraAccount
import cysara.browser.CysaraBrowser
import cysara.core.ManagedPaths
import cysara.lang.CysaraIcons
import cysara.license.LabActivationDialog
import cysara.license.LicenseGate
import cysara.license.LicenseService
import cysara.license.LicenseUi
import cysara.license.clubFailure
import cysara.project.ExampleProjects
import cysara.settings.CysaraToolSettings

/**
 * Panel listing the courses, their lessons and the bundled examples, with actions for the selected item.
 */
class CoursesPanel(private val project: Project) : Disposable {

    /**
     * The root node is hidden, so its children (one node per course plus the examples group) are
     * the top-level rows; rebuild replaces all of them.
     */
    private val root = DefaultMutableTreeNode()
    private val model = DefaultTreeModel(root)
    private val tree = Tree(model)
    /**
     * Status line above the tree for the loading, sign-in and failure messages; the links row
     * under it is refilled on every load.
     */
    private val notice = JBLabel().apply { border = JBUI.Borders.empty(6, 8) }
    private val links = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0))
    /**
     * Top-aligned so that multi-line HTML detail starts at the top of the area instead of being
     * centred vertically.
     */
    private val detail = JBLabel().apply { border = JBUI.Borders.empty(6, 8); verticalAlignment = SwingConstants.TOP }

    /**
     * All four buttons are added once below; showSelection only toggles their visibility and never
     * adds or removes them.
     */
    private val actions = JPanel(FlowLayout(FlowLayout.LEFT))
    private val create = JButton(CysaraBundle.message("course.action.create"))
    private val handout = JButton(CysaraBundle.message("course.action.handout"))
    private val video = JButton(CysaraBundle.message("course.action.video"))
    private val getLicense = JButton(CysaraBundle.message("license.action.get"))

    /** Lesson id -> the source the lesson's course was loaded from. */
    @Volatile
    private var opener: Map<Long, CourseSource> = emptyMap()

    /** The lesson packs the tree shows cache state from. */
    private var shownPacks: LessonPacks? = null

    val component: JComponent = JPanel(BorderLayout()).apply {
        add(JPanel(BorderLayout()).apply {
            add(notice, BorderLayout.CENTER)
            add(links, BorderLayout.SOUTH)
        }, BorderLayout.NORTH)
        add(JBScrollPane(tree), BorderLayout.CENTER)
        add(JPanel(BorderLayout()).apply {
            add(detail, BorderLayout.CENTER)
            actions.add(video)
            actions.add(create)
            actions.add(handout)
            actions.add(getLicense)
            add(actions, BorderLayout.SOUTH)
        }, BorderLayout.SOUTH)
    }

    init {
        // Tying the connection to this Disposable ends all three subscriptions when the panel is
        // disposed.
        val connection = ApplicationManager.getApplication().messageBus.connect(this)
        connection.subscribe(LicenseService.TOPIC, LicenseService.Listener { load() })
        connection.subscribe(CysaraAccount.TOPIC, CysaraAccount.Listener { load() })
        // Progress reports can come from background tasks, so the reload is posted to the UI
        // thread. ModalityState.any() lets it run while a dialog is open, and it is dropped once
        // the project is disposed.
        connection.subscribe(LessonProgress.TOPIC, LessonProgress.Listener { _, _ ->
            ApplicationManager.getApplication().invokeLater(Runnable { load() },
                ModalityState.any()) { project.isDisposed }
        })

        tree.cellRenderer = Renderer()
        tree.isRootVisible = false
        tree.showsRootHandles = true
        // Every selection change recomputes the detail text and the buttons.
        tree.addTreeSelectionListener { showSelection() }
        tree.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Only a double-click acts; a single click just selects.
                if (e.clickCount == 2) activateSelected()
            }
        })

        create.addActionListener { createSelected() }
        // Handout and video act only when a lesson is selected; with any other selection the click
        // does nothing.
        handout.addActionListener { (selected() as? LessonItem)?.let { openHandout(it.course, it.lesson) } }
        video.addActionListener { (selected() as? LessonItem)?.let { watchVideo(it.lesson) } }
        getLicense.addActionListener { LicenseUi.getLicense() }

        // With nothing selected yet, this hides every button and clears the detail. The tree stays
        // empty until load() runs.
        showSelection()
    }

    /**
     * Builds a new LessonPacks under the managed tool root's "courses" directory on each call. It
     * can throw: load() swallows that, while download() lets it reach the task's onThrowable.
     */
    private fun packs(): LessonPacks {
        val home = ManagedPaths.root(CysaraToolSettings.instance.tools).resolve("courses")
        return LessonPacks(home, CourseKey.get())
    }

    /** Refreshes from the server(s) and rebuilds the tree. */
    fun load() {
        notice.text = CysaraBundle.message("course.loading")
        ApplicationManager.getApplication().executeOnPooledThread {
            // A failure to build either API is treated the same as not being signed in to that
            // source.
            val account = runCatching { CourseApi.forAccount() }.getOrNull()
            val lab = runCatching { CourseApi.forLab() }.getOrNull()

            // Each courses() call is kept as a Result, so one source failing does not discard the
            // other source's courses.
            val accountCourses = account?.let { runCatching { it.courses() } }
            val labCourses = lab?.let { runCatching { it.courses() } }

            // When both sources fail, the account error is the one reported, and only if the
            // merged list ends up empty.
            val failure = accountCourses?.exceptionOrNull() ?: labCourses?.exceptionOrNull()
            // merge returns the course list together with the lesson-id-to-source map that api()
            // later uses to choose a server.
            val (courses, opener) = CourseJson.merge(accountCourses?.getOrNull(), labCourses?.getOrNull())
            val packs = runCatching { packs() }.getOrNull()

            // All UI state is assigned here on the UI thread. opener is volatile because api()
            // reads it from background tasks.
            ApplicationManager.getApplication().invokeLater(Runnable {
                this.opener = opener
                shownPacks = packs
                rebuild(courses)
                links.removeAll()
                // Both sources missing means no account and no lab activation, so sign-in and
                // lab-activation links are offered. The examples group is still built by rebuild.
                if (account == null && lab == null) {
                    notice.text = html(CysaraBundle.message("course.signin"))
                    links.add(ActionLink(CysaraBundle.message("license.action.signin")) {
                        CysaraAccount.instance.signIn(project)
                    })
                    links.add(ActionLink(CysaraBundle.message("action.Cysara.LabActivation.text")) {
                        LabActivationDialog(project).show()
                    })
                } else if (failure != null && courses.isEmpty()) {
                    notice.text = html(CysaraBundle.message("course.failed", clubFailure(failure)))
                } else {
                    notice.text = ""
                }
                // The refresh link is added in every branch, after the other links.
                links.add(ActionLink(CysaraBundle.message("course.refresh")) { load() })
                links.revalidate()
                links.repaint()
            }, ModalityState.any()) { project.isDisposed }
        }
    }

    private fun rebuild(courses: List<Course>) {
        // Remember expanded and selected nodes by key so they survive the rebuild.
        val firstLoad = root.childCount == 0
        // Nodes are matched across rebuilds by key(): courses by slug, lessons by a (slug, lesson
        // id) pair, and examples by value equality. getExpandedDescendants returns null when
        // nothing is expanded, which orEmpty covers.
        val expanded = tree.getExpandedDescendants(TreePath(root))?.toList().orEmpty()
            .map { it.lastPathComponent as DefaultMutableTreeNode }
            .mapNotNull { key(it.userObject) }
            .toHashSet()
        // Captured before the children are removed, because removing the nodes and reloading the
        // model drops the selection.
        val selected = key(selected())

        root.removeAllChildren()
        for (course in courses) {
            val node = DefaultMutableTreeNode(CourseItem(course))
            course.lessons.forEach { node.add(DefaultMutableTreeNode(LessonItem(course, it))) }
            root.add(node)
        }

        val examples = DefaultMutableTreeNode(ExamplesItem)
        ExampleProjects.names.forEach { examples.add(DefaultMutableTreeNode(ExampleItem(it))) }
        root.add(examples)

        // reload() tells the tree the whole structure changed, which collapses it; that is why
        // expansion is restored afterwards.
        model.reload()

        val all = root.depthFirstEnumeration().toList().map { it as DefaultMutableTreeNode }
        // Only the very first rebuild sees an empty root, since every rebuild adds the examples
        // node. Later rebuilds re-expand just the non-leaf nodes whose keys were expanded before.
        if (firstLoad) TreeUtil.expand(tree, 1)
        else all.filter { !it.isLeaf && key(it.userObject) in expanded }.forEach { tree.expandPath(TreePath(it.path)) }

        // If the previously selected item is gone from the new data, nothing is selected and the
        // buttons stay hidden.
        selected?.let { target -> all.firstOrNull { key(it.userObject) == target } }
            ?.let { tree.selectionPath = TreePath(it.path) }
        showSelection()
    }

    /** An identity for a tree node that survives rebuilds. */
    private fun key(item: Any?): Any? = when (item) {
        is CourseItem -> item.course.slug
        is LessonItem -> item.course.slug to item.lesson.id
        else -> item
    }

    /**
     * User object of the last selected node, or null when nothing is selected.
     */
    private fun selected(): Any? = (tree.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject

    /**
     * Everything is hidden and cleared first, so each branch below only switches on what applies
     * to its item type.
     */
    private fun showSelection() {
        create.isVisible = false
        handout.isVisible = false
        video.isVisible = false
        getLicense.isVisible = false
        detail.text = ""
        when (val item = selected()) {
            is LessonItem -> {
                val course = item.course
                val lesson = item.lesson
                val lines = mutableListOf("<b>${lesson.title.esc()}</b>")
                if (lesson.summary.isNotBlank()) lines += lesson.summary.esc()
                if (lesson.open) {
                    // Shown when the cached pack reports a project for this lesson; if no packs
                    // could be built, the button is shown by default.
                    create.isVisible = shownPacks?.hasProject(course, lesson) ?: true
                    handout.isVisible = true
                    video.isVisible = lesson.video != null
                    create.isEnabled = true
                    handout.isEnabled = true
                    lessonStatus(course, lesson)?.let { lines += it.esc() }
                } else {
                    lines += lockReason(course, lesson).esc()
                    // The license button appears only for locked lessons in courses the user is
                    // not entitled to.
                    getLicense.isVisible = !course.entitled
                }
                // Title, summary and status or lock reason are each escaped and joined with line
                // breaks inside the fixed-width HTML wrapper.
                detail.text = html(lines.joinToString("<br>"))
            }
            is CourseItem -> detail.text = html(
                "<b>${item.course.title.esc()}</b>" +
                    "<br>" + (if (item.course.entitled) CysaraBundle.message("course.entitled") else CysaraBundle.message("course.not.entitled")).esc()
            )
            is ExampleItem -> {
                create.isVisible = true
                create.isEnabled = true
                detail.text = html(CysaraBundle.message("course.examples.note").esc())
            }
            // The examples group node shows the note but no buttons; only individual examples can
            // be created.
            ExamplesItem -> detail.text = html(CysaraBundle.message("course.examples.note").esc())
        }
    }

    /** Cache state, then the lesson's progress, as one line. */
    private fun lessonStatus(course: Course, lesson: Lesson): String? {
        // The first part always exists: the downloaded or not-downloaded text, depending on the
        // pack cache.
        val parts = mutableListOf(
            CysaraBundle.message(
                if (shownPacks?.isCached(course, lesson) == true) "course.downloaded.detail"
                else "course.not.downloaded.detail"
            )
        )
        // Progress maps to a bundle key per value, e.g. a progress of OPENED reads
        // course.progress.OPENED.
        lesson.progress?.let { parts += CysaraBundle.message("course.progress.$it") }
        // Parts are joined with an ideographic space. Since the cache part is always present, null
        // comes back only if both messages are blank.
        return parts.joinToString("\u3000").takeIf { it.isNotBlank() }
    }

    private fun lockReason(course: Course, lesson: Lesson): String = CysaraBundle.message(
        when {
            // For example, not entitled and not free gives the license reason. Entitled but still
            // locked gives the class reason. Not entitled but free (and still locked) gives the
            // other reason.
            !course.entitled && !lesson.free -> "course.locked.license"
            course.entitled -> "course.locked.class"
            else -> "course.locked.other"
        }
    )

    private fun activateSelected() {
        val item = selected()
        // Double-click plays the video when an open lesson has one. Otherwise it falls through to
        // createSelected, which ignores anything that is not a lesson or an example.
        if (item is LessonItem && item.lesson.open && item.lesson.video != null) watchVideo(item.lesson)
        else if (create.isEnabled) createSelected()
    }

    private fun createSelected() {
        when (val item = selected()) {
            is LessonItem -> createProject(item.course, item.lesson)
            is ExampleItem -> createExample(item.name)
            else -> {}
        }
    }

    /** Copies a bundled example to a chosen folder and opens it. */
    private fun createExample(name: String) {
        // The suggested folder comes from defaultTarget for an "examples" course and a lesson
        // named after the example. Cancelling, or a blank path, returns null and stops here.
        val target = chooseTarget(
            LessonPacks.defaultTarget(
                Course(0, "examples", "", null, null, true, emptyList()),
                Lesson(0, name, 0, name, "", "", 0, true, true, null)
            )
        ) ?: return
        // Copy and open run on the UI thread, and any exception becomes an error dialog rather
        // than propagating.
        try {
            ExampleProjects.create(name, target)
            ExampleProjects.open(target, null)
        } catch (e: Exception) {
            Messages.showErrorDialog(project, e.message ?: e.toString(), CysaraBundle.message("course.window.title"))
        }
    }

    /** Downloads the lesson and copies it out as an editable project. */
    private fun createProject(course: Course, lesson: Lesson) {
        // Locked lessons are refused even though only open lessons show the button, because
        // double-click can also reach this path.
        if (!lesson.open) return
        // A free lesson opens without a license check.
        if (!lesson.free && !LicenseGate.check(project)) return

        // run executes on a background thread with a cancellable indicator. onSuccess and
        // onThrowable run afterwards on the UI thread, and the pack field carries the result
        // between them.
        object : Task.Backgroundable(project, CysaraBundle.message("course.downloading", lesson.title), true) {
            private var pack: LessonPack? = null

            override fun run(indicator: ProgressIndicator) {
                pack = download(course, lesson, indicator)
                // OPENED is reported once the pack is available, before any project is created.
                LessonProgress.report(lesson.id, LessonStatus.OPENED)
            }

            override fun onSuccess() {
                val pack = pack ?: return
                // A pack without a project contents falls back to showing its handout.
                if (pack.hasProject) copyProject(course, lesson, pack) else showHandout(lesson, pack)
            }

            override fun onThrowable(error: Throwable) = failed(error)
        }.queue()
    }

    private fun copyProject(course: Course, lesson: Lesson, pack: LessonPack) {
        val target = chooseTarget(LessonPacks.defaultTarget(course, lesson)) ?: return
        // The marker carries the course slug, lesson id, slug and title, plus the course version,
        // into the created project.
        val marker = LessonMarker(course.slug, lesson.id, lesson.slug, lesson.title, course.version)

        object : Task.Backgroundable(project, CysaraBundle.message("course.creating", lesson.title), true) {
            override fun run(indicator: ProgressIndicator) {
                pack.createProject(target, marker)
            }

            override fun onSuccess() {
                // Reload so the tree picks up new cache and progress state. PROJECT_CREATED is
                // reported only when opening the target returns non-null.
                load()
                if (ExampleProjects.open(target, null) != null) LessonProgress.report(lesson.id, LessonStatus.PROJECT_CREATED)
            }

            override fun onThrowable(error: Throwable) = failed(error)
        }.queue()
    }

    private fun showHandout(lesson: Lesson, pack: LessonPack) {
        // handout() returns a file name and bytes pair, or null when the pack has none.
        val handout = pack.handout()
        if (handout == null) {
            // Without a handout, fall back to the video when there is one.
            if (lesson.video != null) watchVideo(lesson)
            else Messages.showInfoMessage(project, CysaraBundle.message("course.handout.none"),
                CysaraBundle.message("course.window.title"))
            return
        }
        val (name, bytes) = handout
        // openPdf returning false means the built-in browser could not show it, and that is
        // reported as an error.
        if (!CysaraBrowser.openPdf(project, name, bytes, Watermark.lines())) {
            Messages.showErrorDialog(project, CysaraBundle.message("course.handout.browser"),
                CysaraBundle.message("course.window.title"))
        }
    }

    /** Downloads the lesson and shows its handout, without creating a project. */
    private fun openHandout(course: Course, lesson: Lesson) {
        // Same license rule as createProject; free lessons skip the check.
        if (!lesson.free && !LicenseGate.check(project)) return
        object : Task.Backgroundable(project, CysaraBundle.message("course.downloading", lesson.title), true) {
            private var pack: LessonPack? = null
            override fun run(indicator: ProgressIndicator) {
                pack = download(course, lesson, indicator)
                LessonProgress.report(lesson.id, LessonStatus.OPENED)
            }
            /**
             * The elvis to Unit keeps the expression body typed as Unit when no pack was set.
             */
            override fun onSuccess() = pack?.let { showHandout(lesson, it) } ?: Unit
            override fun onThrowable(error: Throwable) = failed(error)
        }.queue()
    }

    /**
     * Fetches a video ticket for the lesson and plays it in the built-in browser with a watermark.
     */
    private fun watchVideo(lesson: Lesson) {
        // Guards repeat the caller's checks because both the button and double-click lead here.
        if (!lesson.open || lesson.video == null) return
        if (!lesson.free && !LicenseGate.check(project)) return
        // Playback needs the embedded browser, so an unsupported runtime stops here before any
        // network call.
        if (!JBCefApp.isSupported()) {
            Messages.showErrorDialog(project, CysaraBundle.message("course.video.browser"),
                CysaraBundle.message("course.window.title"))
            return
        }

        object : Task.Backgroundable(project, CysaraBundle.message("course.video.loading", lesson.title), true) {
            private var ticket: VideoTicket? = null
            override fun run(indicator: ProgressIndicator) {
                // The ticket is fetched from whichever server api() picks for this lesson, and its
                // url is played in onSuccess.
                ticket = api(lesson).video(lesson.id)
                LessonProgress.report(lesson.id, LessonStatus.OPENED)
            }
            override fun onSuccess() {
                ticket?.let { CysaraBrowser.openVideo(project, lesson.title, it.url, Watermark.lines()) }
            }
            override fun onThrowable(error: Throwable) = failed(error)
        }.queue()
    }

    /**
     * Runs on the task's background thread and returns a pack that is either cached or freshly
     * installed.
     */
    private fun download(course: Course, lesson: Lesson, indicator: ProgressIndicator): LessonPack {
        val packs = packs()
        // A pack already on disk is returned directly, with no ticket request and no progress
        // updates.
        packs.open(course, lesson)?.let { return it }

        indicator.text = CysaraBundle.message("course.downloading", lesson.title)
        val ticket = api(lesson).download(lesson.id)
        // install polls the indicator for cancellation and reports bytes done. The fraction is set
        // only when the ticket size is known, e.g. 5 MB done of 20 MB gives 0.25.
        val pack = packs.install(ticket, course, lesson, { indicator.isCanceled }) { done ->
            if (ticket.size > 0) {
                indicator.isIndeterminate = false
                indicator.fraction = done.toDouble() / ticket.size
            }
        }
        // Posted to the UI thread so the tree's download mark and the create button reflect the
        // newly installed pack.
        ApplicationManager.getApplication().invokeLater(Runnable {
            tree.repaint(); showSelection()
        }, ModalityState.any())
        return pack
    }

    /**
     * Lessons loaded from the lab use the lab API. All others prefer the account API and fall back
     * to the lab. With neither available, the thrown IOException reaches failed() through
     * onThrowable.
     */
    private fun api(lesson: Lesson): CourseApi =
        when (opener[lesson.id]) {
            CourseSource.LAB -> CourseApi.forLab()
            else -> CourseApi.forAccount() ?: CourseApi.forLab()
        } ?: throw IOException(CysaraBundle.message("course.signin"))

    /**
     * clubFailure turns the error into a message; when that comes back blank, the error's own
     * toString is shown instead.
     */
    private fun failed(error: Throwable) {
        val message = clubFailure(error)
        Messages.showErrorDialog(
            project,
            message.ifBlank { error.toString() },
            CysaraBundle.message("course.window.title")
        )
    }

    /**
     * Returns null on cancel or when the trimmed text is blank; otherwise the trimmed text as a
     * Path.
     */
    private fun chooseTarget(suggested: Path): Path? {
        val dialog = TargetDialog(project, suggested)
        if (!dialog.showAndGet()) return null
        return dialog.path.trim().takeIf { it.isNotBlank() }?.let(Paths::get)
    }

    /**
     * Nothing to release here; the message bus connection is disposed along with this object.
     */
    override fun dispose() = Unit

    // --- tree model -----------------------------------------------------------------

    private data class CourseItem(val course: Course)

    /**
     * Data classes give the value equality that key() and the restore step in rebuild rely on.
     */
    private data class ExampleItem(val name: String)

    /**
     * Single group node holding the bundled examples; it is the last root child on every rebuild.
     */
    private object ExamplesItem

    private data class LessonItem(val course: Course, val lesson: Lesson)

    /**
     * Inner class so it can read shownPacks when deciding the cached icon and label.
     */
    private inner class Renderer : ColoredTreeCellRenderer() {
        override fun customizeCellRenderer(
            tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean
        ) {
            val node = value as? DefaultMutableTreeNode ?: return
            when (val item = node.userObject) {
                is CourseItem -> {
                    icon = AllIcons.Nodes.Folder
                    // Courses with a blank title fall back to their slug.
                    append(item.course.title.ifBlank { item.course.slug })
                    if (!item.course.entitled) {
                        append("  " + CysaraBundle.message("course.tag.not.entitled"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    }
                }
                is LessonItem -> {
                    val course = item.course
                    val lesson = item.lesson
                    // Only open lessons count as cached; locked ones always get the lock icon.
                    val cached = lesson.open && shownPacks?.isCached(course, lesson) == true
                    icon = when {
                        !lesson.open -> AllIcons.Nodes.Locked
                        cached -> CysaraIcons.Project
                        else -> AllIcons.Actions.Download
                    }
                    // Position is zero-padded to two digits, e.g. 3 renders as "03 ".
                    append("%02d ".format(lesson.position), SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    append(lesson.title, if (lesson.open) SimpleTextAttributes.REGULAR_ATTRIBUTES
                    else SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    if (lesson.open) {
                        if (cached) append(
                            "  ✓ " + CysaraBundle.message("course.downloaded"),
                            DOWNLOADED
                        )
                        else append("  " + CysaraBundle.message("course.not.downloaded"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
                    }
                    val tags = listOfNotNull(
                        CysaraBundle.message("course.tag.free").takeIf { lesson.free },
                        lesson.progress?.let { CysaraBundle.message("course.progress.$it") },
                    )
                    // The free tag and the progress text are joined with a middle dot, and
                    // appended only when at least one exists.
                    if (tags.isNotEmpty()) append("  " + tags.joinToString("・"), SimpleTextAttributes.GRAY_SMALL_ATTRIBUTES)
                }
                ExamplesItem -> {
                    icon = AllIcons.Nodes.Folder
                    append(CysaraBundle.message("course.examples"))
                }
                is ExampleItem -> {
                    icon = CysaraIcons.Project
                    append(item.name)
                }
            }
        }
    }

    /**
     * Modal folder picker pre-filled with the suggested path; the caller reads path after OK.
     */
    private class TargetDialog(project: Project, suggested: Path) : DialogWrapper(project) {
        private val chooser = TextFieldWithBrowseButton().apply {
            text = suggested.toString()
            addBrowseFolderListener(
                project,
                FileChooserDescriptorFactory.createSingleFolderDescriptor()
                    .withTitle(CysaraBundle.message("course.target.title"))
            )
        }

        val path: String get() = chooser.text

        /**
         * DialogWrapper's init() builds the UI, so it is called after the title and OK text are
         * set and after chooser has been created.
         */
        init {
            title = CysaraBundle.message("course.target.title")
            setOKButtonText(CysaraBundle.message("course.action.create"))
            init()
        }

        /**
         * Width is fixed at 520 scaled pixels and the form's own preferred height is kept.
         */
        override fun createCenterPanel(): JComponent = FormBuilder.createFormBuilder()
            .addLabeledComponent(CysaraBundle.message("course.target.label"), chooser)
            .panel.apply { preferredSize = JBUI.size(520, preferredSize.height) }

        /**
         * isBlank also catches whitespace-only text, so OK stays disabled until a real path is
         * entered.
         */
        override fun doValidate(): ValidationInfo? =
            if (chooser.text.isBlank())
                ValidationInfo(CysaraBundle.message("course.target.label"), chooser)
            else null
    }

    companion object {
        /**
         * Green for light and dark themes, used for the downloaded mark in the tree.
         */
        private val DOWNLOADED = SimpleTextAttributes(
            SimpleTextAttributes.STYLE_PLAIN,
            JBColor(0x2E7D32, 0x6CC070),
        )

        /**
         * Titles and summaries are escaped because the labels render HTML.
         */
        private fun String.esc(): String = StringUtil.escapeXmlEntities(this)

        /**
         * The fixed body width makes the label wrap long text instead of growing sideways.
         */
        private fun html(body: String): String =
            "<html><body style='width: 260px'>" + body + "</body></html>"
    }
}
