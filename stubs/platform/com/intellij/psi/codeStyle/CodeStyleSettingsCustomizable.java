// Stand-in for the IntelliJ Platform: the options a settings tab shows, as a language picks them.
package com.intellij.psi.codeStyle;

public interface CodeStyleSettingsCustomizable {
    void showStandardOptions(String... optionNames);

    void showCustomOption(Class<? extends CustomCodeStyleSettings> settingsClass, String fieldName, String title,
                          String groupName, Object... options);
}
