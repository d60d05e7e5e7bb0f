/*
 * Orders paths newest first by comparing b's modification time against a's.
 */
package cysara.agent

import java.nio.file.Files
import java.nio.file.Path

/** Newest first. */
class LastModifiedComparator : Comparator<Path> {
    override fun compare(a: Path, b: Path): Int =
        Files.getLastModifiedTime(b).compareTo(Files.getLastModifiedTime(a))
}
