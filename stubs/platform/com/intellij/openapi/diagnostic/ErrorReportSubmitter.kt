// Stand-in for the IntelliJ Platform: a plug-in's error reporter (extension point com.intellij.errorHandler),
// offered in the host's error list for errors thrown from that plug-in's code.
package com.intellij.openapi.diagnostic

import com.intellij.util.Consumer
import java.awt.Component

abstract class ErrorReportSubmitter {
    /** The label of the button that sends the report. */
    abstract fun getReportActionText(): String

    open fun getPrivacyNoticeText(): String? = null

    /** Sends [events]; the outcome goes to [consumer]. Returns whether the report was accepted for sending. */
    open fun submit(
        events: Array<out IdeaLoggingEvent>,
        additionalInfo: String?,
        parentComponent: Component,
        consumer: Consumer<in SubmittedReportInfo>,
    ): Boolean = false
}
