// Stand-in for the TextMate plug-in bundled with the IntelliJ Platform: marks a file type that a TextMate
// grammar highlights.
package org.jetbrains.plugins.textmate

interface TextMateBackedFileType
