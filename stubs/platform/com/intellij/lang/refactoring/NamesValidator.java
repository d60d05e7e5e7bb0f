// Stand-in for the IntelliJ Platform: tells identifiers and keywords of a language apart (plugin.xml: lang.namesValidator).
package com.intellij.lang.refactoring;

import com.intellij.openapi.project.Project;

public interface NamesValidator {
    boolean isKeyword(String name, Project project);

    boolean isIdentifier(String name, Project project);
}
