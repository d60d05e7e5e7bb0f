// Stand-in for the IntelliJ Platform: the language-bound extensions plugin.xml registers (parser definitions,
// highlighters, annotators, inspections, file types...), created once through the host's PluginXml.
package com.intellij.lang

import com.intellij.idea.ExtensionDeclaration
import com.intellij.idea.PluginXml
import com.intellij.openapi.fileTypes.FileType
import java.util.concurrent.CopyOnWriteArrayList

object LanguageExtensions {
    /** One registration: its plugin.xml attributes and the created instance. */
    class Registered(val attributes: Map<String, String>, val instance: Any) {
        val language: String? get() = attributes["language"]
        fun attr(name: String): String? = attributes[name]
    }

    private val added = CopyOnWriteArrayList<Pair<String, Registered>>()
    private val cache = java.util.concurrent.ConcurrentHashMap<String, List<Registered>>()

    /** Adds an extension in code, as plugin.xml would (used by tests and by the host). */
    @JvmStatic
    fun register(ep: String, instance: Any, vararg attributes: Pair<String, String>) {
        added += ep to Registered(attributes.toMap(), instance)
        cache.remove(ep)
    }

    @JvmStatic
    fun registered(ep: String): List<Registered> = cache.getOrPut(ep) {
        PluginXml.declarations(ep).mapNotNull { declaration ->
            PluginXml.extension(declaration, null)?.let { Registered(attributes(declaration), it) }
        }
    } + added.filter { it.first == ep }.map { it.second }

    private fun attributes(declaration: ExtensionDeclaration): Map<String, String> {
        val attrs = declaration.element.attributes
        return (0 until attrs.length).associate { attrs.item(it).nodeName to attrs.item(it).nodeValue }
    }

    /** The instances for [ep]; with a [language], those registered for it (or for no language). */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> instances(ep: String, language: Language? = null): List<T> = registered(ep)
        .filter { language == null || it.language == null || it.language == language.id || it.language == "any" }
        .map { it.instance as T }

    @JvmStatic
    fun forLanguage(ep: String, language: Language): List<Registered> = registered(ep)
        .filter { it.language == null || it.language == language.id || it.language == "any" }

    @JvmStatic
    fun parserDefinition(language: Language): ParserDefinition? =
        registered("com.intellij.lang.parserDefinition").firstOrNull { it.language == language.id }?.instance as ParserDefinition?

    /** The file types plugin.xml declares, with the extensions and file names they claim. */
    @JvmStatic
    fun fileTypes(): List<Registered> = registered("com.intellij.fileType").filter { it.instance is FileType }
}
