// Stand-in for the IntelliJ Platform: checks the text typed into an input dialog.
package com.intellij.openapi.ui

interface InputValidator {
    fun checkInput(inputString: String?): Boolean

    fun canClose(inputString: String?): Boolean
}
