// Stand-in for the IntelliJ Platform: a named text attached to an error report.
package com.intellij.openapi.diagnostic

class Attachment(val path: String, val displayText: String) {
    var isIncluded: Boolean = false
}
