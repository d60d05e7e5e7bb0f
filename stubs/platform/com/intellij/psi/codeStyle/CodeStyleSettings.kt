// Stand-in for the IntelliJ Platform: the code style options of all languages, with each language's defaults
// and custom options from its LanguageCodeStyleSettingsProvider.
package com.intellij.psi.codeStyle

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtensions
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType

class CodeStyleSettings {
    private val common = HashMap<String, CommonCodeStyleSettings>()
    private val indents = HashMap<String, CommonCodeStyleSettings.IndentOptions>()
    private val custom = HashMap<Class<*>, CustomCodeStyleSettings>()

    private val providers: List<LanguageCodeStyleSettingsProvider>
        get() = LanguageExtensions.instances("com.intellij.langCodeStyleSettingsProvider")

    private fun provider(language: Language?) = providers.firstOrNull { it.language == language }

    @Synchronized
    private fun ensure(language: Language?) {
        val id = language?.id ?: ""
        if (id in common) return
        val commonSettings = CommonCodeStyleSettings()
        val indentOptions = CommonCodeStyleSettings.IndentOptions()
        provider(language)?.applyDefaults(commonSettings, indentOptions)
        common[id] = commonSettings
        indents[id] = indentOptions
    }

    fun getCommonSettings(language: Language): CommonCodeStyleSettings {
        ensure(language)
        return common.getValue(language.id)
    }

    fun getIndentOptions(fileType: FileType?): CommonCodeStyleSettings.IndentOptions {
        val language = (fileType as? LanguageFileType)?.language
        ensure(language)
        // A file type with no language gets its own default set under one shared key in this stub,
        // where the platform returns its options for other file types.
        return indents.getValue(language?.id ?: "")
    }

    fun getLanguageIndentOptions(language: Language): CommonCodeStyleSettings.IndentOptions {
        ensure(language)
        return indents.getValue(language.id)
    }

    @Synchronized
    fun <T : CustomCodeStyleSettings> getCustomSettings(aClass: Class<T>): T {
        // Made lazily in this stub, by the first provider giving an instance of the class, else by
        // reflection; the platform makes custom settings from its providers when the container is
        // built.
        val settings = custom.getOrPut(aClass) {
            providers.firstNotNullOfOrNull { p -> p.createCustomSettings(this)?.takeIf { aClass.isInstance(it) } }
                ?: aClass.getConstructor(CodeStyleSettings::class.java).newInstance(this)
        }
        return aClass.cast(settings)
    }

    /** A copy holding the same values, for a settings page to edit. */
    @Synchronized
    fun clone(): CodeStyleSettings {
        val copy = CodeStyleSettings()
        common.forEach { (id, s) -> copy.common[id] = copyFields(s, CommonCodeStyleSettings()) }
        indents.forEach { (id, s) -> copy.indents[id] = copyFields(s, CommonCodeStyleSettings.IndentOptions()) }
        custom.forEach { (cls, s) -> copy.custom[cls] = copyFields(s, copy.getCustomSettings(cls.asSubclass(CustomCodeStyleSettings::class.java))) }
        return copy
    }

    /** Takes over the values of [other]. */
    @Synchronized
    fun copyFrom(other: CodeStyleSettings) {
        other.common.forEach { (id, s) -> ensure(Language.findLanguageByID(id)); common[id] = copyFields(s, CommonCodeStyleSettings()) }
        other.indents.forEach { (id, s) -> indents[id] = copyFields(s, CommonCodeStyleSettings.IndentOptions()) }
        other.custom.forEach { (cls, s) -> copyFields(s, getCustomSettings(cls.asSubclass(CustomCodeStyleSettings::class.java))) }
    }

    private fun <T : Any> copyFields(from: T, to: T): T {
        var cls: Class<*>? = from.javaClass
        while (cls != null && cls != Any::class.java) {
            for (field in cls.declaredFields) {
                if (java.lang.reflect.Modifier.isStatic(field.modifiers) || java.lang.reflect.Modifier.isFinal(field.modifiers)) continue
                field.isAccessible = true
                field.set(to, field.get(from))
            }
            cls = cls.superclass
        }
        return to
    }
}
