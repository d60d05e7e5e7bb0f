// Stand-in for the IntelliJ Platform: work with progress. A Backgroundable runs on a pooled thread; its
// onSuccess/onCancel/onThrowable and then onFinished run on the Swing event thread afterwards. (Java, so that
// getProject() keeps the platform's unannotated nullability: callers pass null and use it as non-null.)
package com.intellij.openapi.progress;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

public abstract class Task {
    private static final Logger LOG = Logger.getInstance(Task.class);

    private final Project project;
    private final String title;
    private final boolean cancellable;

    public Task(Project project, String title, boolean cancellable) {
        this.project = project;
        this.title = title;
        this.cancellable = cancellable;
    }

    public final Project getProject() {
        return project;
    }

    public final String getTitle() {
        return title;
    }

    public final boolean isCancellable() {
        return cancellable;
    }

    public abstract void run(ProgressIndicator indicator);

    public void onSuccess() {
    }

    public void onCancel() {
    }

    /** The platform logs a task's failure as an error. */
    public void onThrowable(Throwable error) {
        LOG.error(error);
    }

    public void onFinished() {
    }

    public final void queue() {
        ProgressManager.getInstance().run(this);
    }

    public abstract static class Backgroundable extends Task {
        public Backgroundable(Project project, String title, boolean canBeCancelled) {
            super(project, title, canBeCancelled);
        }

        public Backgroundable(Project project, String title) {
            this(project, title, true);
        }
    }
}
