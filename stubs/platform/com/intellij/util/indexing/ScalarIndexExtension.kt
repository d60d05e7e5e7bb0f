// Stand-in for the IntelliJ Platform: an index whose entries are keys only.
package com.intellij.util.indexing

abstract class ScalarIndexExtension<K> : FileBasedIndexExtension<K, Void>()
