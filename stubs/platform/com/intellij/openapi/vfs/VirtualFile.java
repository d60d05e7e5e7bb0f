// Stand-in for the IntelliJ Platform: a file or folder. LocalFileSystem's files wrap a path on disk and read
// it afresh on every call, so no refresh is ever needed to see changes. (Java, so that its getters read as
// Kotlin properties and getParent() keeps the platform's unannotated nullability.)
package com.intellij.openapi.vfs;

import com.intellij.openapi.util.UserDataHolderBase;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

public abstract class VirtualFile extends UserDataHolderBase {
    /** The file name with its extension. */
    public abstract String getName();

    /** The full path, with forward slashes. */
    public abstract String getPath();

    public abstract boolean isDirectory();

    public abstract boolean isValid();

    /** The folder holding this file; null for a root. */
    public abstract VirtualFile getParent();

    /** The files in this folder, sorted by name; empty for a file. */
    public abstract VirtualFile[] getChildren();

    public abstract VirtualFileSystem getFileSystem();

    public abstract byte[] contentsToByteArray() throws IOException;

    /** The file on disk, for files that have one. */
    public abstract Path toNioPath();

    public boolean isWritable() {
        return true;
    }

    public String getUrl() {
        return getFileSystem().getProtocol() + "://" + getPath();
    }

    /** The part of the name after the last dot, or null. */
    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1) : null;
    }

    public String getNameWithoutExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public long getLength() {
        try {
            return contentsToByteArray().length;
        } catch (IOException e) {
            return 0;
        }
    }

    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(contentsToByteArray());
    }

    public VirtualFile findChild(String name) {
        for (VirtualFile child : getChildren()) {
            if (child.getName().equals(name)) return child;
        }
        return null;
    }

    /** Brings this file up to date with the disk. */
    public void refresh(boolean asynchronous, boolean recursive) {
        refresh(asynchronous, recursive, null);
    }

    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
        if (postRunnable != null) postRunnable.run();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof VirtualFile
            && ((VirtualFile) other).getFileSystem().equals(getFileSystem())
            && ((VirtualFile) other).getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }

    @Override
    public String toString() {
        return getUrl();
    }
}
