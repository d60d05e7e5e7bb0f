// Stand-in for the IntelliJ Platform: an intention with a place in the list of actions.
package com.intellij.codeInsight.intention;

public interface PriorityAction {
    enum Priority { TOP, HIGH, NORMAL, LOW, BOTTOM }

    Priority getPriority();
}
