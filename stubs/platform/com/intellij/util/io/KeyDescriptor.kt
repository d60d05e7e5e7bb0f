// Stand-in for the IntelliJ Platform: how an index key is compared and stored (the stand-in keeps keys in memory).
package com.intellij.util.io

interface KeyDescriptor<T>
