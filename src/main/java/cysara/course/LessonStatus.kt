/*
 * Status strings sent to the course API and to progress listeners.
 */
package cysara.course

object LessonStatus {
    const val OPENED = "opened"
    const val PROJECT_CREATED = "project_created"
    const val PASSED = "passed"
}
