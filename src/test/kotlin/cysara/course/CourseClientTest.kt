/*
 * Starts ClubServer on a free local port with the course files under stubs/club/courses, signs in
 * through its form and drives CourseApi and LessonPacks against it. The test checks the free and
 * open flags of the lessons and that a video ticket URL lies under the server's files path. It
 * also checks that installing a lesson pack fails with a wrong SHA-256 and succeeds with the
 * ticket's own digest. The loopback switch and the log folder property are reset in finally, so
 * later tests are unaffected.
 */
package cysara.course

import cysara.club.ClubServer
import cysara.core.Cancellation
import cysara.core.Downloads
import cysara.core.InstallException
import java.net.ServerSocket
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import kotlin.io.path.readBytes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The course client against the club stand-in: the catalog and a video ticket, then a free lesson's pack, checked and cached. */
class CourseClientTest {
    @TempDir
    lateinit var dir: Path

    /** Signs a new user in through the stand-in's form and returns the session token it hands the callback. */
    private fun signIn(base: String): String {
        // HttpClient doesn't follow redirects by default, so the 303 comes back with its Location
        // header and nothing needs to listen at the redirect address.
        val form = listOf("redirect_uri" to "http://127.0.0.1:1/cysara/callback", "name" to "Ada", "email" to "ada@example.org")
            .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        val reply = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("$base/auth/cysara")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.discarding(),
        )
        assertEquals(303, reply.statusCode())
        // The token is the value of the token query parameter in Location, up to the next & or the
        // end.
        return Regex("[?&]token=([^&]+)").find(reply.headers().firstValue("Location").get())!!.groupValues[1]
    }

    @Test
    fun `lists the courses and installs the free lesson whose SHA-256 matches`() {
        // Binding port 0 and closing the socket straight away gives a port that was free a moment
        // ago, which the server then binds.
        val port = ServerSocket(0).use { it.localPort }
        ClubServer.main(arrayOf(port.toString(), "stubs/club/courses"))
        val base = "http://127.0.0.1:$port"
        System.setProperty("cysara.logs.dir", dir.resolve("logs").toString())
        val api = CourseApi.account(base, signIn(base))

        val course = api.courses().single { it.slug == "verilog-basics" }
        val lesson = course.lessons.single { it.slug == "blink" }
        assertTrue(lesson.free && lesson.open && course.lessons.any { !it.free && !it.open })
        val welcome = course.lessons.single { it.slug == "welcome" }
        assertNotNull(welcome.video)
        assertTrue(api.video(welcome.id).url.startsWith("$base/files/"))
        val ticket = api.download(lesson.id)
        assertEquals(lesson.sha256, ticket.sha256)

        // The stand-in serves its files over plain http on 127.0.0.1, which only the code's own
        // loopback switch lets through.
        Downloads.allowLoopbackHttp = true
        try {
            val packs = LessonPacks(dir.resolve("courses"), LessonPacks.newKey())
            // A ticket with a digest that doesn't match must throw InstallException before the
            // real install runs.
            assertFailsWith<InstallException> { packs.install(ticket.copy(sha256 = "0".repeat(64)), course, lesson, Cancellation.NONE) }
            val pack = packs.install(ticket, course, lesson, Cancellation.NONE)
            assertTrue(pack.hasProject)
            assertEquals("blink.pdf", pack.handout()?.first)
            // The first four bytes of the cached pack file are compared with a fixed
            // four-character tag.
            assertEquals("NCP1", packs.file(course, lesson).readBytes().copyOf(4).decodeToString())
            assertNotNull(packs.open(course, lesson))
        } finally {
            Downloads.allowLoopbackHttp = false
            System.clearProperty("cysara.logs.dir")
        }
    }
}
