/*
 * Sends lesson progress to the course API off the calling thread and publishes each accepted
 * status on TOPIC. report always captures analytics before calling the API. jobSucceeded reports
 * "passed" only after a lint or simulate job in a workspace that has a lesson marker. It skips
 * lessons already listed in an application-level persisted list, and adds the lesson to that list
 * only after the API call returns a result.
 */
package cysara.course

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

import java.nio.file.Path

import cysara.analytics.Analytics
import cysara.run.CysaraJob

/**
 * Best-effort learner progress for student lessons. Failures are logged,
 * never thrown.
 */
object LessonProgress {
    private val LOG = Logger.getInstance(LessonProgress::class.java)
    private const val PASSED_KEY = "cysara.lesson.passed"

    /**
     * A null API skips the call entirely, and in that case no listener is notified.
     */
    @Volatile internal var api: () -> CourseApi? = { CourseApi.forAccount() }
    /** When false, work runs on the calling thread instead of a pooled thread. */
    @Volatile internal var async: Boolean = true

    /** Broadcast whenever a lesson's progress status is recorded. */
    @Topic.AppLevel
    val TOPIC: Topic<Listener> = Topic(
        Listener::class.java,
        Topic.BroadcastDirection.NONE,
    )

    fun interface Listener { fun reported(lessonId: Long, status: String) }

    private fun published(lessonId: Long, status: String) {
        ApplicationManager.getApplication().messageBus
            .syncPublisher(TOPIC).reported(lessonId, status)
    }

    fun report(lessonId: Long, status: String) {
        background {
            Analytics.capture("lesson_progress", mapOf("lesson_id" to lessonId, "status" to status))
            try {
                // Listeners are notified only when both the API and its progress result are
                // non-null. A thrown exception skips the notification.
                api()?.progress(lessonId, status)?.also { published(lessonId, status) }
            } catch (e: Exception) {
                LOG.info("lesson progress not reported: ${e.message}")
            }
        }
    }

    /**
     * Report "passed" once per lesson when a lint/simulate job finishes in a
     * student-lesson workspace.
     */
    fun jobSucceeded(project: Project, job: CysaraJob) {
        if (job != CysaraJob.LINT && job != CysaraJob.SIMULATE) return
        val basePath = project.basePath ?: return
        val marker = LessonMarker.read(Path.of(basePath)) ?: return
        val properties = PropertiesComponent.getInstance()
        // Lesson ids are stored as strings, so lesson 42 is kept as "42".
        val passed = properties.getList(PASSED_KEY).orEmpty()
        if (marker.lessonId.toString() in passed) return
        background {
            try {
                // When no result comes back, nothing is recorded, so a later successful job
                // retries the report.
                api()?.progress(marker.lessonId, LessonStatus.PASSED) ?: return@background
                // The new list is the snapshot read before the background work, with this id
                // appended.
                properties.setList(PASSED_KEY, passed + marker.lessonId.toString())
                published(marker.lessonId, LessonStatus.PASSED)
                Analytics.capture("lesson_progress", mapOf("lesson_id" to marker.lessonId, "course" to marker.course, "status" to LessonStatus.PASSED))
            } catch (e: Exception) {
                LOG.info("lesson progress not reported: ${e.message}")
            }
        }
    }

    /**
     * Clearing the list lets every lesson report "passed" again.
     */
    internal fun forgetPassed() {
        PropertiesComponent.getInstance().unsetValue(PASSED_KEY)
    }

    /**
     * When async is true this returns the pool's Future; otherwise the work runs inline and
     * returns Unit. Callers ignore the value.
     */
    private fun background(work: () -> Unit) = if (async) ApplicationManager.getApplication().executeOnPooledThread(work) else work()
}
