// Stand-in for the IntelliJ Platform: a language's code style: defaults, custom options, the settings page
// (plugin.xml: langCodeStyleSettingsProvider).
package com.intellij.psi.codeStyle;

import com.intellij.application.options.IndentOptionsEditor;
import com.intellij.lang.Language;

public abstract class LanguageCodeStyleSettingsProvider {
    public enum SettingsType {
        BLANK_LINES_SETTINGS, SPACING_SETTINGS, WRAPPING_AND_BRACES_SETTINGS, INDENT_SETTINGS,
        COMMENTER_SETTINGS, LANGUAGE_SPECIFIC
    }

    public abstract Language getLanguage();

    public CustomCodeStyleSettings createCustomSettings(CodeStyleSettings settings) { return null; }

    protected void customizeDefaults(CommonCodeStyleSettings commonSettings,
                                     CommonCodeStyleSettings.IndentOptions indentOptions) { }

    /** Lets the stand-in's CodeStyleSettings apply the defaults. */
    public final void applyDefaults(CommonCodeStyleSettings commonSettings,
                                    CommonCodeStyleSettings.IndentOptions indentOptions) {
        customizeDefaults(commonSettings, indentOptions);
    }

    public IndentOptionsEditor getIndentOptionsEditor() { return null; }

    public void customizeSettings(CodeStyleSettingsCustomizable consumer, SettingsType settingsType) { }

    public abstract String getCodeSample(SettingsType settingsType);

    public CodeStyleConfigurable createConfigurable(CodeStyleSettings baseSettings, CodeStyleSettings modelSettings) {
        return null;
    }

    public String getConfigurableDisplayName() { return getLanguage().getDisplayName(); }
}
