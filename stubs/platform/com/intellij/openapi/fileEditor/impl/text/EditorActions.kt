// Stand-in for the IntelliJ Platform: the code insight of the host's text editor, on its keys and in the host's
// menus (HostEditorMenus): Comment Line, completion, quick fixes, folding, Enter with the line indent, the typed
// handlers, Reformat Code, Go to Declaration, Find Usages, Rename, File Structure and Go to Symbol. Each runs
// the language's registered extensions through the stand-in's entry points.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.codeInsight.TargetElementUtil
import com.intellij.codeInsight.completion.CompletionRunner
import com.intellij.codeInsight.editorActions.TypedHandlers
import com.intellij.codeInsight.generation.CommentByLine
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.find.FindUsages
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.lang.LanguageExtensions
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.navigation.GotoSymbols
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiReference
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.impl.PsiNavigation
import com.intellij.refactoring.rename.RenameProcessor
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Window
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.JWindow
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.PopupFactory
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer

object EditorActions {
    private val LOG = Logger.getInstance(EditorActions::class.java)

    /** The editor actions with their keys, as the host's menus show them. */
    enum class Action(val text: String, val key: String) {
        COMMENT("Comment with Line Comment", "ctrl SLASH"),
        COMPLETE("Basic Completion", "ctrl SPACE"),
        INTENTIONS("Show Quick Fixes", "alt ENTER"),
        REFORMAT("Reformat Code", "ctrl alt L"),
        COLLAPSE("Collapse", "ctrl MINUS"),
        EXPAND("Expand", "ctrl EQUALS"),
        COLLAPSE_ALL("Collapse All", "ctrl shift MINUS"),
        EXPAND_ALL("Expand All", "ctrl shift EQUALS"),
        DECLARATION("Declaration", "ctrl B"),
        STRUCTURE("File Structure", "ctrl F12"),
        FIND_USAGES("Find Usages", "alt F7"),
        RENAME("Rename…", "shift F6"),
    }

    fun perform(editor: PlainTextEditor, action: Action) {
        try {
            when (action) {
                Action.COMMENT -> commentLine(editor)
                Action.COMPLETE -> complete(editor)
                Action.INTENTIONS -> showFixes(editor)
                Action.REFORMAT -> reformat(editor)
                Action.COLLAPSE -> collapse(editor)
                Action.EXPAND -> expand(editor)
                Action.COLLAPSE_ALL -> collapseAll(editor)
                Action.EXPAND_ALL -> editor.insight.folds.toList().forEach(editor.insight::expand)
                Action.DECLARATION -> gotoDeclaration(editor)
                Action.STRUCTURE -> showStructure(editor)
                Action.FIND_USAGES -> findUsages(editor)
                Action.RENAME -> rename(editor)
            }
        } catch (e: Exception) {
            LOG.error("${action.text} failed", e)
            hint(editor, "${action.text} failed: ${e.message}")
        }
    }

    /** Binds the actions' keys, Enter, the typed handlers and Ctrl+click in [editor]'s text pane. */
    internal fun install(editor: PlainTextEditor) {
        val pane = editor.textArea
        for (action in Action.entries) bind(pane, action.key, action.name) { perform(editor, action) }
        bind(pane, "ctrl PLUS", "EXPAND_PLUS") { perform(editor, Action.EXPAND) }
        bind(pane, "ctrl ADD", "EXPAND_ADD") { perform(editor, Action.EXPAND) }
        bind(pane, "ctrl SUBTRACT", "COLLAPSE_SUBTRACT") { perform(editor, Action.COLLAPSE) }
        bind(pane, "ctrl alt shift N", "GOTO_SYMBOL") { gotoSymbol(editor.project, pane) }
        // In this stub Enter only puts a line break in place of the selection, drops the blanks
        // after it and indents the new line. The IntelliJ Platform's Enter also runs the
        // registered enter handler delegates, which this stub never calls.
        bind(pane, "ENTER", "HOST_ENTER") { enter(editor) }
        val completion = CompletionPopup(editor)
        pane.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) = completion.keyPressed(e)
            override fun keyTyped(e: KeyEvent) {
                val c = e.keyChar
                if (c == KeyEvent.CHAR_UNDEFINED || c.isISOControl() || e.isControlDown || e.isAltDown || e.isMetaDown) return
                // The character is in the document once Swing has handled the event.
                SwingUtilities.invokeLater { charTyped(editor, c) }
            }
        })
        pane.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.button == MouseEvent.BUTTON1 && e.modifiersEx and InputEvent.CTRL_DOWN_MASK != 0) {
                    SwingUtilities.invokeLater { perform(editor, Action.DECLARATION) }
                }
            }
        })
    }

    private fun bind(component: JComponent, key: String, name: String, run: () -> Unit) {
        component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key), name)
        component.actionMap.put(name, object : AbstractAction(name) {
            override fun actionPerformed(e: ActionEvent) = run()
        })
    }

    private val PlainTextEditor.caret: Int get() = textArea.caretPosition

    /** Runs [change] as a command when the document may be changed; a refusal shows its own message in the status bar. */
    private fun write(editor: PlainTextEditor, name: String, change: () -> Unit): Boolean {
        if (!editor.writable()) return false
        WriteCommandAction.runWriteCommandAction(editor.project, name, null, Runnable { change() })
        return true
    }

    // ---- editing

    fun commentLine(editor: PlainTextEditor) {
        val language = editor.insight.language ?: return
        val document = editor.document
        val pane = editor.textArea
        val startLine = document.getLineNumber(pane.selectionStart)
        var endLine = document.getLineNumber(pane.selectionEnd)
        if (endLine > startLine && pane.selectionEnd == document.getLineStartOffset(endLine)) endLine--
        val hadSelection = pane.selectionStart != pane.selectionEnd
        var done = false
        if (!write(editor, "Comment with Line Comment") { done = CommentByLine.toggle(document, language, startLine, endLine) }) return
        if (!done) return hint(editor, "No line comment for ${language.displayName}")
        if (!hadSelection && endLine + 1 < document.lineCount) {
            val line = document.getLineStartOffset(endLine + 1)
            pane.caretPosition = line.coerceAtMost(pane.document.length)
        }
    }

    /** Enter: a new line, indented as the line indent provider says (else as the line before). */
    fun enter(editor: PlainTextEditor) {
        val pane = editor.textArea
        val document = editor.document
        val start = pane.selectionStart
        write(editor, "Enter") {
            document.replaceString(start, pane.selectionEnd, "\n")
            val at = start + 1
            val lineEnd = document.getLineEndOffset(document.getLineNumber(at))
            val rest = document.charsSequence.subSequence(at, lineEnd)
            val blanks = rest.takeWhile { it == ' ' || it == '\t' }.length
            if (blanks > 0) document.deleteString(at, at + blanks)
            val psi = editor.psiFile
            val indent = psi?.let { runCatching { CodeStyleManager.getInstance(editor.project).getLineIndent(editor.editor, it, at) }.getOrNull() }
                ?: document.charsSequence.subSequence(document.getLineStartOffset(document.getLineNumber(start)), start).takeWhile { it == ' ' || it == '\t' }.toString()
            document.insertString(at, indent)
            pane.caretPosition = (at + indent.length).coerceAtMost(pane.document.length)
        }
    }

    private fun charTyped(editor: PlainTextEditor, c: Char) {
        val psi = editor.psiFile ?: return
        if (!editor.writable()) return
        WriteCommandAction.runWriteCommandAction(editor.project, "Typing", null, Runnable {
            TypedHandlers.charTyped(c, editor.project, editor.editor, psi)
        })
    }

    fun reformat(editor: PlainTextEditor) {
        val psi = editor.psiFile ?: return
        val pane = editor.textArea
        val caret = editor.caret
        val ranges = if (pane.selectionStart != pane.selectionEnd) listOf(TextRange(pane.selectionStart, pane.selectionEnd)) else null
        var done = false
        if (!write(editor, "Reformat Code") { done = CodeStyleManager.getInstance(editor.project).reformatText(psi, ranges) }) return
        pane.caretPosition = caret.coerceAtMost(pane.document.length)
        if (!done) hint(editor, "No formatter for ${psi.language.displayName}")
    }

    // ---- folding

    private fun collapse(editor: PlainTextEditor) {
        val caret = editor.caret
        val region = editor.insight.regions()
            .filter { it.descriptor.range.startOffset <= caret && caret <= it.descriptor.range.endOffset }
            .filter { r -> editor.insight.folds.none { it.start.offset == r.descriptor.range.startOffset && it.end.offset == r.descriptor.range.endOffset } }
            .minByOrNull { it.descriptor.range.length }
            ?: return hint(editor, "Nothing to fold here")
        editor.textArea.caretPosition = region.descriptor.range.startOffset
        editor.insight.fold(region.descriptor.range.startOffset, region.descriptor.range.endOffset, region.placeholder)
    }

    private fun expand(editor: PlainTextEditor) {
        val caret = editor.caret
        val folds = editor.insight.folds.filter { caret >= it.start.offset && caret <= it.end.offset }
        if (folds.isEmpty()) return hint(editor, "Nothing folded here")
        folds.forEach(editor.insight::expand)
    }

    private fun collapseAll(editor: PlainTextEditor) {
        val regions = editor.insight.regions()
        if (regions.isEmpty()) return hint(editor, "Nothing to fold")
        // This stub folds only the regions that no other region strictly contains, so nested
        // regions stay unfolded inside each fold. The IntelliJ Platform's Collapse All folds every
        // region.
        val outer = regions.filter { r -> regions.none { o -> o !== r && o.descriptor.range.contains(r.descriptor.range) && o.descriptor.range != r.descriptor.range } }
        editor.textArea.caretPosition = outer.first().descriptor.range.startOffset
        outer.forEach { editor.insight.fold(it.descriptor.range.startOffset, it.descriptor.range.endOffset, it.placeholder) }
    }

    // ---- quick fixes

    fun showFixes(editor: PlainTextEditor) {
        val insight = editor.insight
        if (insight.analysedStamp != editor.document.modificationStamp) insight.analyseNow()
        val psi = editor.psiFile
        val fixes = insight.fixesAt(editor.caret)
            .filter { runCatching { it.isAvailable(editor.project, editor.editor, psi) }.getOrDefault(false) }
        if (fixes.isEmpty()) return hint(editor, "No quick fixes here")
        val menu = JPopupMenu()
        fixes.forEach { fix -> menu.add(JMenuItem(fix.text).apply { addActionListener { applyFix(editor, fix) } }) }
        val at = caretPoint(editor)
        menu.show(editor.textArea, at.x, at.y)
        SwingUtilities.invokeLater { menu.subElements.firstOrNull()?.let { javax.swing.MenuSelectionManager.defaultManager().selectedPath = arrayOf(menu, it) } }
    }

    /** Applies [fix] in a command, then analyses the file again. */
    fun applyFix(editor: PlainTextEditor, fix: IntentionAction) {
        val psi = editor.psiFile
        if (!fix.isAvailable(editor.project, editor.editor, psi)) return hint(editor, "${fix.text}: no longer applies")
        if (fix.startInWriteAction() && !editor.writable()) return
        WriteCommandAction.runWriteCommandAction(editor.project, fix.text, null, Runnable { fix.invoke(editor.project, editor.editor, psi) })
        editor.insight.analyse()
    }

    // ---- completion

    fun complete(editor: PlainTextEditor) {
        val psi = editor.psiFile ?: return hint(editor, "No completion here")
        CompletionPopup.of(editor)?.show(psi, explicit = true)
    }

    /** The completion list under the caret; typing goes on in the editor and narrows it. */
    private class CompletionPopup(private val editor: PlainTextEditor) {
        private val list = JList<LookupElement>().apply {
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            visibleRowCount = 12
            cellRenderer = object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(list: JList<*>, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component {
                    val item = value as LookupElement
                    val p = LookupElementPresentation().also { item.renderElement(it) }
                    val text = buildString {
                        append(p.itemText ?: item.lookupString)
                        p.tailText?.let { append(it) }
                        p.typeText?.let { append("   ").append(it) }
                    }
                    return super.getListCellRendererComponent(list, text, index, selected, focus).also { label ->
                        (label as JLabel).icon = p.icon
                        if (!selected) p.itemTextForeground?.let { label.foreground = it }
                        if (p.isItemTextBold) label.font = label.font.deriveFont(java.awt.Font.BOLD)
                    }
                }
            }
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) { if (e.clickCount == 2) choose() }
            })
        }
        private var window: JWindow? = null
        private var result: CompletionRunner.Result? = null

        init {
            editor.textArea.putClientProperty(CompletionPopup::class.java, this)
            editor.textArea.document.addDocumentListener(object : DocumentListener {
                override fun insertUpdate(e: DocumentEvent) = refreshLater()
                override fun removeUpdate(e: DocumentEvent) = refreshLater()
                override fun changedUpdate(e: DocumentEvent) {}
            })
            editor.textArea.addFocusListener(object : java.awt.event.FocusAdapter() {
                override fun focusLost(e: java.awt.event.FocusEvent) = hide()
            })
        }

        val isShowing: Boolean get() = window?.isVisible == true

        fun show(psi: com.intellij.psi.PsiFile, explicit: Boolean) {
            val offset = editor.textArea.caretPosition
            val result = CompletionRunner.complete(psi, editor.editor, offset)
            this.result = result
            if (result.items.isEmpty()) {
                hide()
                if (explicit) hint(editor, "No suggestions")
                return
            }
            if (explicit && result.items.size == 1 && !isShowing) {
                insert(result.items.single(), offset)
                return
            }
            list.setListData(result.items.toTypedArray())
            list.selectedIndex = 0
            val window = window ?: JWindow(SwingUtilities.getWindowAncestor(editor.textArea)).apply {
                focusableWindowState = false
                contentPane = JScrollPane(list).apply { border = BorderFactory.createLineBorder(Color.GRAY) }
            }.also { window = it }
            window.pack()
            window.size = Dimension(maxOf(window.width, 280).coerceAtMost(560), window.height)
            val at = caretPoint(editor)
            SwingUtilities.convertPointToScreen(at, editor.textArea)
            window.setLocation(at.x, at.y)
            window.isVisible = true
        }

        private fun refreshLater() {
            // Typing only refreshes a list that is already showing, and the list opens only
            // through complete (Ctrl+Space). So in this stub typing never opens completion, unlike
            // the IntelliJ Platform's auto-popup completion.
            if (!isShowing) return
            SwingUtilities.invokeLater {
                val psi = editor.psiFile
                if (psi == null || !isShowing) hide() else show(psi, explicit = false)
            }
        }

        fun hide() {
            window?.isVisible = false
        }

        fun keyPressed(e: KeyEvent) {
            if (!isShowing) return
            when (e.keyCode) {
                KeyEvent.VK_ESCAPE -> hide()
                KeyEvent.VK_UP -> list.selectedIndex = (list.selectedIndex - 1).coerceAtLeast(0)
                KeyEvent.VK_DOWN -> list.selectedIndex = (list.selectedIndex + 1).coerceAtMost(list.model.size - 1)
                KeyEvent.VK_PAGE_UP -> list.selectedIndex = (list.selectedIndex - 10).coerceAtLeast(0)
                KeyEvent.VK_PAGE_DOWN -> list.selectedIndex = (list.selectedIndex + 10).coerceAtMost(list.model.size - 1)
                // In this stub Tab inserts the item just as Enter does. In the IntelliJ Platform,
                // Tab replaces the identifier after the caret.
                KeyEvent.VK_ENTER, KeyEvent.VK_TAB -> choose()
                else -> return
            }
            list.ensureIndexIsVisible(list.selectedIndex)
            e.consume()
        }

        private fun choose() {
            val item = list.selectedValue ?: return
            hide()
            insert(item, editor.textArea.caretPosition)
        }

        private fun insert(item: LookupElement, offset: Int) {
            val result = result ?: return
            write(editor, "Completion") {
                val caret = CompletionRunner.insert(editor.document, offset, result.prefixOf(item), item)
                editor.textArea.caretPosition = caret.coerceAtMost(editor.textArea.document.length)
            }
        }

        companion object {
            fun of(editor: PlainTextEditor): CompletionPopup? =
                editor.textArea.getClientProperty(CompletionPopup::class.java) as? CompletionPopup
        }
    }

    // ---- navigation

    private fun target(editor: PlainTextEditor): PsiElement? {
        val psi = editor.psiFile ?: return null
        return TargetElementUtil.findTargetElement(psi, editor.caret)
    }

    private fun navigate(element: PsiElement) {
        if (element is Navigatable) element.navigate(true) else PsiNavigation.navigate(element, true)
    }

    fun gotoDeclaration(editor: PlainTextEditor) {
        val psi = editor.psiFile ?: return
        if (TargetElementUtil.findDeclaration(psi, editor.caret) != null) return findUsages(editor)
        val target = TargetElementUtil.findReference(psi, editor.caret)?.resolve() ?: return hint(editor, "Cannot find declaration to go to")
        navigate(target)
    }

    fun findUsages(editor: PlainTextEditor) {
        val target = target(editor) ?: return hint(editor, "Nothing to find usages of here")
        if (!FindUsages.canFindUsages(target)) return hint(editor, "Cannot search for usages of ${FindUsages.describe(target)}")
        val usages = FindUsages.find(target)
        if (usages.isEmpty()) return hint(editor, "No usages of ${FindUsages.describe(target)} found")
        // This stub shows the usages in a list dialog, not in the Find tool window that the
        // IntelliJ Platform opens.
        showUsages(editor.project, editor.textArea, "Usages of ${FindUsages.describe(target)} (${usages.size})", usages)
    }

    /** A usage as the list shows it: file name, line and the line's text. */
    private class Usage(val reference: PsiReference) {
        val file = reference.element.containingFile
        val offset = reference.element.textRange.startOffset + reference.rangeInElement.startOffset
        override fun toString(): String {
            val document = file?.let { PsiDocumentManager.getInstance(it.project).getDocument(it) } ?: return reference.element.text
            val line = document.getLineNumber(offset.coerceAtMost(document.textLength))
            val text = document.charsSequence.subSequence(document.getLineStartOffset(line), document.getLineEndOffset(line)).trim()
            return "${file.name}:${line + 1}   $text"
        }
    }

    private fun showUsages(project: Project, owner: Component, title: String, references: List<PsiReference>) {
        val list = JList(references.map(::Usage).toTypedArray())
        val dialog = listDialog(owner, title, list) { usage ->
            usage.file?.virtualFile?.let { OpenFileDescriptor(project, it, usage.offset).navigate(true) }
        }
        dialog.isVisible = true
    }

    fun rename(editor: PlainTextEditor) {
        val target = target(editor) as? PsiNamedElement ?: return hint(editor, "Nothing to rename here")
        val old = target.name ?: return
        // This stub asks for the new name in a dialog. The IntelliJ Platform by default edits the
        // name in place in the editor.
        val name = JOptionPane.showInputDialog(editor.textArea, "Rename ${FindUsages.describe(target)} and its usages to:", old)?.trim()
        if (name.isNullOrEmpty() || name == old) return
        val processor = RenameProcessor(editor.project, target, name)
        if (!processor.isValidName()) {
            JOptionPane.showMessageDialog(editor.textArea, "'$name' is not a valid identifier", "Rename", JOptionPane.ERROR_MESSAGE)
            return
        }
        // Every file the rename changes must be writable (a writing access provider may refuse, with its message).
        val files = (com.intellij.psi.search.searches.ReferencesSearch.search(target).findAll().mapNotNull { it.element.containingFile } + listOfNotNull(target.containingFile)).distinct()
        val documents = files.mapNotNull { PsiDocumentManager.getInstance(editor.project).getDocument(it) }
        if (!documents.all { FileDocumentManager.getInstance().requestWriting(it, editor.project) }) return
        processor.run()
        editor.insight.analyse()
    }

    fun showStructure(editor: PlainTextEditor) {
        val psi = editor.psiFile ?: return
        val builder = LanguageExtensions.instances<Any>("com.intellij.lang.psiStructureViewFactory", psi.language)
            .filterIsInstance<PsiStructureViewFactory>().firstNotNullOfOrNull { it.getStructureViewBuilder(psi) } as? TreeBasedStructureViewBuilder
            ?: return hint(editor, "No structure view for ${psi.language.displayName}")
        val root = builder.createStructureViewModel(editor.editor).root
        fun node(element: TreeElement): DefaultMutableTreeNode = DefaultMutableTreeNode(element).apply {
            element.children.forEach { add(node(it)) }
        }
        val tree = JTree(node(root)).apply {
            isRootVisible = builder.isRootNodeShown
            cellRenderer = object : DefaultTreeCellRenderer() {
                override fun getTreeCellRendererComponent(tree: JTree, value: Any?, sel: Boolean, expanded: Boolean, leaf: Boolean, row: Int, focus: Boolean): Component {
                    val element = (value as DefaultMutableTreeNode).userObject as TreeElement
                    val presentation = element.presentation
                    val text = listOfNotNull(presentation.presentableText, presentation.locationString).joinToString("  ")
                    return super.getTreeCellRendererComponent(tree, text, sel, expanded, leaf, row, focus).also { icon = presentation.getIcon(false) }
                }
            }
        }
        for (row in 0 until 200) { if (row >= tree.rowCount) break; tree.expandRow(row) }
        val dialog = JDialog(SwingUtilities.getWindowAncestor(editor.textArea), "Structure of ${psi.name}")
        fun go() {
            val element = (tree.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject as? StructureViewTreeElement ?: return
            dialog.dispose()
            // Once the dialog is gone, so that the editor gone to can take the focus.
            SwingUtilities.invokeLater { element.navigate(true) }
        }
        onChoose(tree, ::go)
        closeOnEscape(dialog)
        dialog.contentPane = JScrollPane(tree)
        dialog.size = Dimension(380, 460)
        dialog.setLocationRelativeTo(editor.textArea)
        dialog.isVisible = true
    }

    /** Go to Symbol: a name to type, the matching names of the goto contributors (modules...) to choose from. */
    fun gotoSymbol(project: Project, owner: Component) {
        val field = JTextField()
        val list = JList<String>()
        fun fill() {
            list.setListData(GotoSymbols.names(project, field.text.trim()).take(200).toTypedArray())
            list.selectedIndex = 0
        }
        // This stub lists names only and goes to the first item found for the chosen name. The
        // IntelliJ Platform's Go to Symbol lists the items themselves, so one of several items
        // with the same name can be chosen.
        val dialog = listDialog(owner, "Go to Symbol", list) { name ->
            GotoSymbols.items(project, name).firstOrNull()?.navigate(true)
        }
        dialog.contentPane.add(field, BorderLayout.NORTH)
        field.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = fill()
            override fun removeUpdate(e: DocumentEvent) = fill()
            override fun changedUpdate(e: DocumentEvent) {}
        })
        field.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                when (e.keyCode) {
                    KeyEvent.VK_DOWN -> list.selectedIndex = (list.selectedIndex + 1).coerceAtMost(list.model.size - 1)
                    KeyEvent.VK_UP -> list.selectedIndex = (list.selectedIndex - 1).coerceAtLeast(0)
                    KeyEvent.VK_ENTER -> list.actionMap.get("go")?.actionPerformed(ActionEvent(list, 0, "go"))
                    else -> return
                }
                e.consume()
            }
        })
        fill()
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowOpened(e: WindowEvent) { field.requestFocusInWindow() }
        })
        dialog.isVisible = true
    }

    /** A small window choosing from [list]: Enter or a double click runs [choose] on the selected value and closes it. */
    private fun <T> listDialog(owner: Component, title: String, list: JList<T>, choose: (T) -> Unit): JDialog {
        val window: Window? = owner as? Window ?: SwingUtilities.getWindowAncestor(owner)
        val dialog = JDialog(window, title)
        list.selectionMode = ListSelectionModel.SINGLE_SELECTION
        if (list.model.size > 0) list.selectedIndex = 0
        fun go() {
            val value = list.selectedValue ?: return
            dialog.dispose()
            SwingUtilities.invokeLater { choose(value) }
        }
        onChoose(list, ::go)
        closeOnEscape(dialog)
        dialog.contentPane = JPanel(BorderLayout()).apply { add(JScrollPane(list), BorderLayout.CENTER) }
        dialog.size = Dimension(560, 320)
        dialog.setLocationRelativeTo(owner)
        return dialog
    }

    /** A double click, or Enter (the action "go"), on [component] runs [go]. */
    private fun onChoose(component: JComponent, go: () -> Unit) {
        component.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) { if (e.clickCount == 2) go() }
        })
        component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "go")
        component.actionMap.put("go", object : AbstractAction() { override fun actionPerformed(e: ActionEvent) = go() })
    }

    private fun closeOnEscape(dialog: JDialog) {
        dialog.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "close")
        dialog.rootPane.actionMap.put("close", object : AbstractAction() { override fun actionPerformed(e: ActionEvent) = dialog.dispose() })
    }

    private fun caretPoint(editor: PlainTextEditor): java.awt.Point {
        val r = runCatching { editor.textArea.modelToView2D(editor.caret)?.bounds }.getOrNull() ?: return java.awt.Point(0, 0)
        return java.awt.Point(r.x, r.y + r.height)
    }

    /** A short message under the caret, gone after a few seconds. */
    private fun hint(editor: PlainTextEditor, message: String) {
        val pane = editor.textArea
        if (!pane.isShowing) return LOG.info(message)
        val at = caretPoint(editor)
        SwingUtilities.convertPointToScreen(at, pane)
        val label = JLabel(message).apply {
            isOpaque = true
            background = Color(0xFF, 0xF8, 0xDC)
            border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(3, 6, 3, 6))
        }
        val popup = PopupFactory.getSharedInstance().getPopup(pane, label, at.x, at.y)
        popup.show()
        Timer(2500) { popup.hide() }.apply { isRepeats = false; start() }
    }
}
