// Stand-in for the IntelliJ Platform: the kind of completion asked for.
package com.intellij.codeInsight.completion;

public enum CompletionType { BASIC, SMART, CLASS_NAME }
