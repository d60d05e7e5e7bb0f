// Stand-in for the IntelliJ Platform: an exception that carries attachments for the error report.
package com.intellij.openapi.diagnostic

open class RuntimeExceptionWithAttachments(
    message: String?,
    cause: Throwable?,
    vararg attachments: Attachment,
) : RuntimeException(message, cause) {
    val attachments: List<Attachment> = attachments.toList()
}
