// Stand-in for the IntelliJ Platform: what the structure view of a file is built from.
package com.intellij.ide.structureView;

/**
 * Empty here; the platform's interface declares createStructureView.
 */
public interface StructureViewBuilder {
}
