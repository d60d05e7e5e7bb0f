// Stand-in for the IntelliJ Platform: where a search looks.
package com.intellij.psi.search

abstract class SearchScope
