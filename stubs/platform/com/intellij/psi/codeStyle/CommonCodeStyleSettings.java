// Stand-in for the IntelliJ Platform: the code style options every language has.
package com.intellij.psi.codeStyle;

public class CommonCodeStyleSettings {
    public int KEEP_BLANK_LINES_IN_CODE = 2;
    public int RIGHT_MARGIN = -1;

    public static class IndentOptions {
        public int INDENT_SIZE = 4;
        public int CONTINUATION_INDENT_SIZE = 8;
        public int TAB_SIZE = 4;
        public boolean USE_TAB_CHARACTER = false;
    }
}
