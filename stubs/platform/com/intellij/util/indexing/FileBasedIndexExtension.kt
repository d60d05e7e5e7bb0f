// Stand-in for the IntelliJ Platform: an index over file contents that plugin.xml registers (fileBasedIndex).
package com.intellij.util.indexing

import com.intellij.util.io.KeyDescriptor

abstract class FileBasedIndexExtension<K, V> {
    abstract fun getName(): ID<K, V>
    abstract fun getIndexer(): DataIndexer<K, V, FileContent>
    abstract fun getKeyDescriptor(): KeyDescriptor<K>
    abstract fun getVersion(): Int
    abstract fun getInputFilter(): FileBasedIndex.InputFilter
    abstract fun dependsOnFileContent(): Boolean
}
