// Stand-in for the IntelliJ Platform: the outcome of an error report.
package com.intellij.openapi.diagnostic

/**
 * Only the status here, whereas the platform class also carries a link and its text.
 */
class SubmittedReportInfo(val status: SubmissionStatus) {
    enum class SubmissionStatus { NEW_ISSUE, DUPLICATE, FAILED }

    override fun toString(): String = "SubmittedReportInfo($status)"
}
