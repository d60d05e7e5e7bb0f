// Stand-in for the IntelliJ Platform: a formatting service that edits the document of the file.
package com.intellij.formatting.service;

import com.intellij.formatting.FormattingContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import java.util.List;

public abstract class AbstractDocumentFormattingService implements FormattingService {
    public abstract void formatDocument(Document document, List<TextRange> formattingRanges,
                                        FormattingContext formattingContext, boolean canChangeWhiteSpaceOnly,
                                        boolean quickFormat);
}
