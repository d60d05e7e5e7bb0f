// Stand-in for the IntelliJ Platform: plain text, the type of any text file no other type claims.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

public final class PlainTextFileType implements FileType {
    public static final PlainTextFileType INSTANCE = new PlainTextFileType();

    private PlainTextFileType() { }

    @Override
    public String getName() { return "PLAIN_TEXT"; }

    @Override
    public String getDescription() { return "Text"; }

    @Override
    public String getDefaultExtension() { return "txt"; }

    @Override
    public Icon getIcon() { return null; }

    @Override
    public String toString() { return getName(); }
}
