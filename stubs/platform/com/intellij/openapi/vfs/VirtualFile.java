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

    /**
     * Always true in this stub; the platform's files report whether the file on disk may be
     * written.
     */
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

    /** The file type its name gives. */
    public com.intellij.openapi.fileTypes.FileType getFileType() {
        return com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByFile(this);
    }

    /** Makes an empty file named name in this folder (on disk). */
    public VirtualFile createChildData(Object requestor, String name) throws IOException {
        Path created = java.nio.file.Files.createFile(toNioPath().resolve(name));
        VirtualFile file = LocalFileSystem.getInstance().findFileByNioFile(created);
        if (file == null) throw new IOException("cannot create " + created);
        return file;
    }

    /** Deletes this file (a folder with everything in it) from disk. */
    public void delete(Object requestor) throws IOException {
        Path path = toNioPath();
        if (java.nio.file.Files.isDirectory(path)) {
            try (java.util.stream.Stream<Path> walk = java.nio.file.Files.walk(path)) {
                for (Path p : walk.sorted(java.util.Comparator.reverseOrder()).toList()) java.nio.file.Files.delete(p);
            }
        } else {
            java.nio.file.Files.deleteIfExists(path);
        }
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

    /**
     * Runs postRunnable at once, on the calling thread; the platform runs it only once the refresh
     * has finished.
     */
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
