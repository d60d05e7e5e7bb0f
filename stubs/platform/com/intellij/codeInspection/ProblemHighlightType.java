// Stand-in for the IntelliJ Platform: how an inspection's problem is shown.
package com.intellij.codeInspection;

public enum ProblemHighlightType {
    GENERIC_ERROR_OR_WARNING,
    LIKE_UNKNOWN_SYMBOL,
    LIKE_DEPRECATED,
    LIKE_UNUSED_SYMBOL,
    ERROR,
    WARNING,
    GENERIC_ERROR,
    INFORMATION,
    WEAK_WARNING
}
