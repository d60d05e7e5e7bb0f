// Stand-in for the IntelliJ Platform: thrown when an index is read while it is being built.
package com.intellij.openapi.project

class IndexNotReadyException : RuntimeException()
