// Stand-in for the IntelliJ Platform: marks code that may run while indexes are being built. The stand-in
// never is in that state, so the marker changes nothing.
package com.intellij.openapi.project

interface DumbAware
