// Stand-in for the IntelliJ Platform: the file-based indexes plugin.xml registers, computed on demand for the files
// of a search scope and kept per file until the file (or its open document) changes.
package com.intellij.util.indexing

import com.intellij.lang.LanguageExtensions
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.Processor
import java.nio.file.Files

abstract class FileBasedIndex {
    fun interface InputFilter {
        fun acceptInput(file: VirtualFile): Boolean
    }

    abstract fun <K, V> getContainingFiles(indexId: ID<K, V>, dataKey: K, filter: GlobalSearchScope): Collection<VirtualFile>

    abstract fun <K, V> getValues(indexId: ID<K, V>, dataKey: K, filter: GlobalSearchScope): List<V>

    abstract fun <K> processAllKeys(indexId: ID<K, *>, processor: Processor<in K>, scope: GlobalSearchScope, idFilter: IdFilter?): Boolean

    abstract fun <K> getAllKeys(indexId: ID<K, *>, project: Project): Collection<K>

    /** Forgets what was indexed, so that files are indexed again when next asked for. */
    abstract fun requestRebuild(indexId: ID<*, *>)

    companion object {
        private val index: FileBasedIndex by lazy { FileBasedIndexImpl() }

        @JvmStatic
        fun getInstance(): FileBasedIndex = index
    }
}

private class FileBasedIndexImpl : FileBasedIndex() {
    private class Indexed(val stamp: String, val data: Map<*, *>)

    private val data = java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.ConcurrentHashMap<String, Indexed>>()

    private fun extension(id: ID<*, *>): FileBasedIndexExtension<*, *>? =
        LanguageExtensions.instances<Any>("com.intellij.fileBasedIndex")
            .filterIsInstance<FileBasedIndexExtension<*, *>>()
            .firstOrNull { it.getName() == id }

    private fun stamp(file: VirtualFile): String {
        val document = FileDocumentManager.getInstance().getCachedDocument(file)
        if (document != null) return "doc:${System.identityHashCode(document)}:${document.modificationStamp}"
        val path = file.toNioPath()
        return "disk:" + runCatching { "${Files.getLastModifiedTime(path).toMillis()}:${Files.size(path)}" }.getOrDefault("?")
    }

    /**
     * Text that is not in an open document is read as UTF-8, whereas the platform's index reads
     * each file in its own charset.
     */
    private fun text(file: VirtualFile): CharSequence? =
        FileDocumentManager.getInstance().getCachedDocument(file)?.immutableCharSequence
            ?: runCatching { String(file.contentsToByteArray(), Charsets.UTF_8) }.getOrNull()

    /** The entries of every file in [scope] that the index takes, by file. */
    private fun entries(id: ID<*, *>, scope: GlobalSearchScope): List<Pair<VirtualFile, Map<*, *>>> {
        val extension = extension(id) ?: return emptyList()
        val filter = extension.getInputFilter()
        val perFile = data.getOrPut(id.name) { java.util.concurrent.ConcurrentHashMap() }
        return scope.files().filter { filter.acceptInput(it) }.mapNotNull { file ->
            val stamp = stamp(file)
            val cached = perFile[file.path]
            if (cached != null && cached.stamp == stamp) return@mapNotNull file to cached.data
            val text = text(file) ?: return@mapNotNull null
            @Suppress("UNCHECKED_CAST")
            val indexer = extension.getIndexer() as DataIndexer<Any?, Any?, FileContent>
            val map = indexer.map(FileContent(file, text, scope.project)) ?: emptyMap<Any?, Any?>()
            perFile[file.path] = Indexed(stamp, map)
            file to map
        }
    }

    override fun <K, V> getContainingFiles(indexId: ID<K, V>, dataKey: K, filter: GlobalSearchScope): Collection<VirtualFile> =
        entries(indexId, filter).filter { it.second.containsKey(dataKey) }.map { it.first }

    @Suppress("UNCHECKED_CAST")
    override fun <K, V> getValues(indexId: ID<K, V>, dataKey: K, filter: GlobalSearchScope): List<V> =
        entries(indexId, filter).filter { it.second.containsKey(dataKey) }.map { it.second[dataKey] as V }

    @Suppress("UNCHECKED_CAST")
    override fun <K> processAllKeys(indexId: ID<K, *>, processor: Processor<in K>, scope: GlobalSearchScope, idFilter: IdFilter?): Boolean {
        val keys = LinkedHashSet<K>()
        entries(indexId, scope).forEach { keys.addAll(it.second.keys as Set<K>) }
        for (key in keys) if (!processor.process(key)) return false
        return true
    }

    override fun <K> getAllKeys(indexId: ID<K, *>, project: Project): Collection<K> {
        val keys = ArrayList<K>()
        processAllKeys(indexId, { keys.add(it); true }, GlobalSearchScope.allScope(project), null)
        return keys
    }

    override fun requestRebuild(indexId: ID<*, *>) {
        data.remove(indexId.name)
    }
}
