// Stand-in for the IntelliJ Platform: builds one annotation; create() adds it to the holder.
package com.intellij.lang.annotation;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

public interface AnnotationBuilder {
    AnnotationBuilder range(TextRange range);
    AnnotationBuilder range(PsiElement element);
    AnnotationBuilder range(ASTNode node);
    AnnotationBuilder textAttributes(TextAttributesKey key);
    AnnotationBuilder highlightType(ProblemHighlightType type);
    AnnotationBuilder tooltip(String tooltip);
    AnnotationBuilder fileLevel();
    AnnotationBuilder afterEndOfLine();
    AnnotationBuilder withFix(IntentionAction fix);
    AnnotationBuilder needsUpdateOnTyping();
    void create();
}
