// Stand-in for the IntelliJ Platform: formats files of the kinds it can (plugin.xml: formattingService).
package com.intellij.formatting.service;

import com.intellij.psi.PsiFile;
import java.util.Set;

public interface FormattingService {
    enum Feature { FORMAT_FRAGMENTS, AD_HOC_FORMATTING, OPTIMIZE_IMPORTS }

    Set<Feature> getFeatures();

    boolean canFormat(PsiFile file);
}
