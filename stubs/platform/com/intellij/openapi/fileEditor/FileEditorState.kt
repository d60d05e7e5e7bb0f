// Stand-in for the IntelliJ Platform: an editor's saved position.
package com.intellij.openapi.fileEditor

interface FileEditorState

/** Stand-in for the IntelliJ Platform: how a provider's editor stands to the default text editor. */
enum class FileEditorPolicy { NONE, HIDE_DEFAULT_EDITOR, PLACE_BEFORE_DEFAULT_EDITOR, PLACE_AFTER_DEFAULT_EDITOR }
