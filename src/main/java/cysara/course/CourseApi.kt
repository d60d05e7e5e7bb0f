package cysara.course

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import cysara.account.ClubAuth
import cysara.account.CysaraAccount
import cysara.license.ClubApi
import cysara.license.LicenseService

/** The clubhouse course API over either gate. */
class CourseApi private constructor(private val api: ClubApi, val source: CourseSource) {

    // Lab routes are mounted under "lab/", account routes at the root.
    private val prefix = if (source == CourseSource.LAB) "lab/" else ""

    /**
     * Both gates parse the same course JSON; only the route prefix differs.
     */
    fun courses(): List<Course> = CourseJson.courses(api.get(prefix + "courses"))

    /** A download ticket for the lesson. */
    fun download(lessonId: Long): DownloadTicket =
        CourseJson.ticket(api.post(prefix + "lessons/$lessonId/download"))

    /** A playback ticket for a video lesson. */
    fun video(lessonId: Long): VideoTicket = CourseJson.videoTicket(api.post(prefix + "lessons/$lessonId/video"))

    /** Per-account progress; not available for lab sources. */
    fun progress(lessonId: Long, status: String) {
        // Lab callers have no account to record progress against, so this throws
        // IllegalStateException before any request is sent.
        check(source == CourseSource.ACCOUNT) { "progress is per account" }
        api.post(
            "progress",
            buildJsonObject {
                put("lesson_id", lessonId)
                put("status", status)
            },
        )
    }

    companion object {
        fun account(base: String, bearer: String): CourseApi =
            CourseApi(ClubApi(base, bearer), CourseSource.ACCOUNT)

        /**
         * Lab calls carry no bearer; the lab token and machine id travel as headers instead.
         */
        fun lab(base: String, labToken: String, machineId: String): CourseApi =
            CourseApi(
                ClubApi(
                    base,
                    null,
                    mapOf(
                        "X-Cysara-Lab-Token" to labToken,
                        "X-Cysara-Machine-Id" to machineId,
                    ),
                ),
                CourseSource.LAB,
            )

        /** A signed-in student; null when not signed in or without a token. */
        fun forAccount(): CourseApi? {
            // Being signed in is not enough; a signed-in account whose token is null also yields
            // null here.
            val token = CysaraAccount.getInstance().takeIf { it.signedIn }?.token() ?: return null
            return account(ClubAuth.baseUrl(), token)
        }

        /** A machine holding a lab grant; null when no lab token is stored. */
        fun forLab(): CourseApi? {
            val svc = LicenseService.getInstance()
            val token = svc.labToken() ?: return null
            // The machine id sent with the token comes from the same license service that stored
            // the token.
            return lab(ClubAuth.baseUrl(), token, svc.machine())
        }
    }
}
