// Stand-in for the IntelliJ Platform: a fix offered with an inspection's problem.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;

public interface LocalQuickFix {
    LocalQuickFix[] EMPTY_ARRAY = new LocalQuickFix[0];

    default String getName() { return getFamilyName(); }

    String getFamilyName();

    void applyFix(Project project, ProblemDescriptor descriptor);

    default boolean startInWriteAction() { return true; }
}
