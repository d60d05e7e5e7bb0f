// Stand-in for the IntelliJ Platform: a structure view shown as a tree of the model's elements.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;

public abstract class TreeBasedStructureViewBuilder implements StructureViewBuilder {
    public abstract StructureViewModel createStructureViewModel(Editor editor);

    public boolean isRootNodeShown() { return true; }
}
