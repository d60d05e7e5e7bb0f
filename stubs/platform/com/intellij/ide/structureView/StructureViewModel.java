// Stand-in for the IntelliJ Platform: the tree of the structure view.
package com.intellij.ide.structureView;

public interface StructureViewModel {
    StructureViewTreeElement getRoot();

    /** The element at the caret, as a value of the tree's nodes, or null. */
    Object getCurrentEditorElement();

    interface ElementInfoProvider {
        boolean isAlwaysShowsPlus(StructureViewTreeElement element);

        boolean isAlwaysLeaf(StructureViewTreeElement element);
    }
}
