// Stand-in for the IntelliJ Platform: an editor of one file, shown in a tab of the editor area. (Java, so that
// getFile() reads as the property `file` and an implementation may narrow its type.)
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import java.beans.PropertyChangeListener;
import javax.swing.JComponent;

public interface FileEditor extends UserDataHolder, Disposable {
    JComponent getComponent();

    JComponent getPreferredFocusedComponent();

    /** The editor's name, shown on its tab when a file has several editors. */
    String getName();

    void setState(FileEditorState state);

    boolean isModified();

    boolean isValid();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    default VirtualFile getFile() {
        return null;
    }
}
