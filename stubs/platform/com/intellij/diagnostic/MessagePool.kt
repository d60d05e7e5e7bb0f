// Stand-in for the IntelliJ Platform: the errors logged in this run. A listener may veto an entry; the host's
// error list shows the rest.
package com.intellij.diagnostic

import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.IdeaLoggingEvent
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import com.intellij.openapi.diagnostic.SubmittedReportInfo
import java.util.concurrent.CopyOnWriteArrayList

interface MessagePoolListener {
    fun newEntryAdded()

    /** Returns false to keep [message] out of the pool. */
    fun beforeEntryAdded(message: AbstractMessage): Boolean = true
}

/** One error in the pool. */
abstract class AbstractMessage {
    abstract val throwable: Throwable
    abstract val message: String?

    /** The attachments the user left included in the report. */
    open val includedAttachments: List<Attachment> get() = emptyList()

    @Volatile
    var submissionInfo: SubmittedReportInfo? = null
        private set

    val isSubmitted: Boolean get() = submissionInfo?.status?.let { it != SubmittedReportInfo.SubmissionStatus.FAILED } == true

    fun setSubmitted(info: SubmittedReportInfo) {
        submissionInfo = info
    }
}

class LogMessage(override val throwable: Throwable, override val message: String?) : AbstractMessage() {
    private val attachments: List<Attachment> = generateSequence(throwable) { it.cause }
        .filterIsInstance<RuntimeExceptionWithAttachments>().flatMap { it.attachments.asSequence() }.toList()

    override val includedAttachments: List<Attachment> get() = attachments.filter { it.isIncluded }
}

class MessagePool private constructor() {
    private val listeners = CopyOnWriteArrayList<MessagePoolListener>()
    private val messages = CopyOnWriteArrayList<AbstractMessage>()

    fun addListener(listener: MessagePoolListener) {
        listeners += listener
    }

    fun removeListener(listener: MessagePoolListener) {
        listeners -= listener
    }

    fun addIdeFatalMessage(event: IdeaLoggingEvent) {
        val message = LogMessage(event.throwable ?: Throwable(event.message), event.message)
        if (listeners.any { !it.beforeEntryAdded(message) }) return
        // The pool has no size limit in this stub, unlike the platform's, which stops taking new
        // errors once it is full.
        messages += message
        listeners.forEach { it.newEntryAdded() }
    }

    fun getFatalErrors(): List<AbstractMessage> = messages.toList()

    fun clearErrors() = messages.clear()

    companion object {
        private val instance = MessagePool()

        @JvmStatic
        fun getInstance(): MessagePool = instance
    }
}
