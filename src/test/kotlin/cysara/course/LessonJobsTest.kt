/*
 * Before each test, a fresh ClubServer starts on a free port and a user signs in through its form,
 * which yields a CourseApi; every project a test opens goes into opened and is closed afterwards.
 * The tests cover building and opening a lesson project from a downloaded pack and reporting a
 * passed Lint through LessonProgress. They also cover the licence gate together with the server's
 * refusal for a lesson that isn't free, and the browser tab that plays a lesson video.
 */
package cysara.course

import com.intellij.ide.impl.OpenProjectTask
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import cysara.browser.BrowserFile
import cysara.browser.CysaraBrowser
import cysara.club.ClubServer
import cysara.license.ClubApiException
import cysara.license.LicenseGate
import cysara.license.clubFailure
import cysara.project.ExampleProjects
import cysara.run.CysaraJob
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A signed-in student's lessons from the club stand-in: project, progress, the licence gate and the video page. */
class LessonJobsTest {
    @TempDir lateinit var dir: Path
    private lateinit var api: CourseApi
    private val opened = mutableListOf<Project>()
    private val http = HttpClient.newHttpClient()

    @BeforeEach
    fun signIn() {
        val port = ServerSocket(0).use { it.localPort }
        ClubServer.main(arrayOf(port.toString(), "stubs/club/courses"))
        val base = "http://127.0.0.1:$port"
        // The form is encoded by hand here; HttpClient doesn't follow the 303, so the token is
        // read from its Location header.
        val form = "redirect_uri=http%3A%2F%2F127.0.0.1%3A1%2Fcysara%2Fcallback&name=Ada&email=ada%40example.org"
        val reply = http.send(HttpRequest.newBuilder(URI("$base/auth/cysara")).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.discarding())
        api = CourseApi.account(base, Regex("[?&]token=([^&]+)").find(reply.headers().firstValue("Location").get())!!.groupValues[1])
    }

    @AfterEach
    fun close() = opened.forEach { ProjectManagerEx.getInstanceEx().closeProject(it) }

    /**
     * courses() is fetched again on each call, so the lesson returned reflects the server's
     * current progress; single() needs the server to list exactly one course.
     */
    private fun lesson(slug: String) = api.courses().single().let { c -> c to c.lessons.single { it.slug == slug } }

    @Test
    fun `the free lesson opens as a project with its marker, and passing Lint records progress`() {
        val (course, lesson) = lesson("blink")
        // The pack's zip is downloaded directly from the ticket's URL, without going through
        // LessonPacks.
        val zip = http.send(HttpRequest.newBuilder(URI(api.download(lesson.id).url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body()
        val marker = LessonMarker(course.slug, lesson.id, lesson.slug, lesson.title, course.version)
        // createProject writes the pack into the target folder with the marker, and
        // LessonMarker.read must return that same marker from the opened project's base path.
        val target = LessonPack.read(zip).createProject(dir.resolve("blink"), marker)
        val project = ExampleProjects.open(target, null)!!.also { opened += it }
        assertTrue(target.resolve("blink.cysara.json").exists())
        assertEquals(marker, LessonMarker.read(Paths.get(project.basePath!!)))

        // LessonProgress.api and async are shared global settings, so the originals are saved and
        // restored in finally; with async off, the report is expected to have reached the server
        // by the time jobSucceeded returns.
        val (saved, async) = LessonProgress.api to LessonProgress.async
        LessonProgress.api = { api }
        LessonProgress.async = false
        try {
            LessonProgress.forgetPassed()
            LessonProgress.jobSucceeded(project, CysaraJob.LINT)
            assertEquals("passed", lesson("blink").second.progress)
        } finally {
            LessonProgress.api = saved
            LessonProgress.async = async
        }
    }

    @Test
    fun `a lesson that is not free stops at the licence gate, and behind it the club refuses it`() {
        val project = ProjectManagerEx.getInstanceEx().openProject(dir, OpenProjectTask {})!!.also { opened += it }
        val (_, lesson) = lesson("counter")
        assertFalse(lesson.free || lesson.open)
        // The lesson is blocked at both ends: the local gate refuses the project, and the server
        // refuses the download on its own; clubFailure turns the exception into its text.
        assertFalse(LicenseGate.check(project))
        val refused = assertFailsWith<ClubApiException> { api.download(lesson.id) }
        assertEquals("This lesson needs a licence.", clubFailure(refused))
    }

    @Test
    fun `the video entry opens its page with the watermark`() {
        val project = ProjectManagerEx.getInstanceEx().openProject(dir, OpenProjectTask {})!!.also { opened += it }
        val (_, lesson) = lesson("welcome")
        val ticket = api.video(lesson.id)
        assertTrue(CysaraBrowser.openVideo(project, lesson.title, ticket.url, Watermark.lines()))
        val tab = FileEditorManager.getInstance(project).openFiles.filterIsInstance<BrowserFile>().single()
        // The page is taken from the tab's content files and must contain a video tag whose src is
        // the ticket URL.
        val page = tab.content!!.files.getValue("").bytes.decodeToString()
        assertTrue("<video" in page && "src=\"${ticket.url}\"" in page, page)
        // Only the part of the watermark markup before its base64 data is compared, so the check
        // doesn't depend on the encoded image bytes.
        assertTrue(CysaraBrowser.watermark(Watermark.lines()).substringBefore("base64,") in page, page)
    }
}
