// Stand-in for the IntelliJ Platform: gives the indent of a new line (plugin.xml: lineIndentProvider).
package com.intellij.psi.codeStyle.lineIndent;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public interface LineIndentProvider {
    String getLineIndent(Project project, Editor editor, Language language, int offset);

    boolean isSuitableFor(Language language);
}
