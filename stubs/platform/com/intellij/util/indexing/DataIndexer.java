// Stand-in for the IntelliJ Platform: maps one input (a file's content) to its index entries.
package com.intellij.util.indexing;

import java.util.Map;

@FunctionalInterface
public interface DataIndexer<Key, Value, Data> {
    Map<Key, Value> map(Data inputData);
}
