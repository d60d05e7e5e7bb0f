// Stand-in for the IntelliJ Platform: ActionManager's lookup by id, in Java so that its result keeps the
// platform's unannotated nullability (callers both test it for null and use it directly).
package com.intellij.openapi.actionSystem;

public abstract class ActionManagerBase {
    /** The action registered under id, or null. */
    public final AnAction getAction(String id) {
        return findAction(id);
    }

    protected abstract AnAction findAction(String id);
}
