package cysara.core

import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import java.nio.file.Path

/**
 * Install/start failure for [tool]. When [log] is known, the tail of that install log
 * is attached to the exception.
 */
class InstallException(
    val tool: String,
    val log: Path?,
    message: String,
    cause: Throwable,
) : RuntimeExceptionWithAttachments(
    message,
    cause,
    *listOfNotNull(log?.let(InstallLog::attachment)).toTypedArray(),
)
