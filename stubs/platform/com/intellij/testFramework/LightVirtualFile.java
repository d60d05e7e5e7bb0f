// Stand-in for the IntelliJ Platform: a file that lives only in memory, with a name, a file type and text.
// Each one is its own file (equal only to itself). (Java, so that isWritable/setWritable read as a property.)
package com.intellij.testFramework;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class LightVirtualFile extends VirtualFile {
    private static final VirtualFileSystem FILE_SYSTEM = new VirtualFileSystem() {
        @Override
        public String getProtocol() {
            return "mock";
        }

        @Override
        public VirtualFile findFileByPath(String path) {
            return null;
        }
    };

    private final String name;
    private final FileType fileType;
    private final CharSequence content;
    private boolean writable = true;

    public LightVirtualFile(String name, FileType fileType, CharSequence content) {
        this.name = name;
        this.fileType = fileType;
        this.content = content;
    }

    public LightVirtualFile(String name, CharSequence content) {
        this(name, null, content);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return "/" + name;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @Override
    public boolean isValid() {
        // Always valid here, while the platform's in-memory file can be marked invalid with
        // setValid(false).
        return true;
    }

    @Override
    public VirtualFile getParent() {
        return null;
    }

    @Override
    public VirtualFile[] getChildren() {
        return new VirtualFile[0];
    }

    @Override
    public VirtualFileSystem getFileSystem() {
        return FILE_SYSTEM;
    }

    @Override
    public byte[] contentsToByteArray() {
        // Always encodes as UTF-8, where the platform's file uses its own charset.
        return content.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** An in-memory file has no file on disk. */
    @Override
    public Path toNioPath() {
        throw new UnsupportedOperationException(name + " is an in-memory file");
    }

    @Override
    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    @Override
    public FileType getFileType() {
        return fileType != null ? fileType : super.getFileType();
    }

    @Override
    public boolean equals(Object other) {
        return this == other;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
