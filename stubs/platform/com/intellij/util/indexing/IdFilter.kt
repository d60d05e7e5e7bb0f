// Stand-in for the IntelliJ Platform: a filter on file ids in index walks; the stand-in's scopes do the filtering.
package com.intellij.util.indexing

abstract class IdFilter
