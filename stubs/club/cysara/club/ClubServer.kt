// Stand-in for the club server (DESIGN.md "Outside programs and servers"): a small HTTP server on
// 127.0.0.1 that the plug-in reaches through its own setting (-Dcysara.server.url /
// CYSARA_BASE_URL). It signs people in through a page that calls back the plug-in's loopback
// server, answers session status, serves courses and lessons built from the files in its
// courses/ folder and records progress in memory. As a licence server it always refuses: it
// issues no licence or lab token and makes no key pair.
//
// Start: stubs/club/run [port] [courses-dir]   (port also from CLUB_PORT, default 8765;
//        courses from CLUB_COURSES, default stubs/club/courses)
// With CLUB_KEYSTORE (a PKCS12 key store made by stubs/club/tls; password CLUB_KEYSTORE_PASSWORD,
// default cysara-club) the lesson files are also served over HTTPS on a second, free port of
// 127.0.0.1, and the download and video links point there: the plug-in downloads over HTTPS only.
package cysara.club

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** What a handler answers. */
class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(status: Int, o: JsonObject) = Reply(status, "application/json; charset=utf-8", o.toString().toByteArray())
        fun html(status: Int, text: String) = Reply(status, "text/html; charset=utf-8", text.toByteArray())

        /** The `{error, message}` body the plug-in's ClubApi reads. */
        fun error(status: Int, error: String, message: String) =
            json(status, buildJsonObject { put("error", error); put("message", message) })
    }
}

class User(val clubId: String, val name: String, val email: String)

/** A download or video link handed out by a ticket endpoint, good until [expires]. */
class Ticket(val lesson: CatalogLesson, val video: Boolean, val expires: Instant)

class Club(private val catalog: Catalog, private val base: String, private val filesBase: String = base) {
    private val random = SecureRandom()
    private val ids = AtomicInteger(1000)
    private val users = ConcurrentHashMap<String, User>()          // club id -> user
    private val sessions = ConcurrentHashMap<String, String>()     // session token -> club id
    private val progress = ConcurrentHashMap<String, MutableMap<Long, String>>()  // club id -> lesson -> status
    private val tickets = ConcurrentHashMap<String, Ticket>()

    fun handle(method: String, path: String, query: String?, headers: Map<String, String>, body: ByteArray): Reply {
        if (path == "/auth/cysara") return when (method) {
            "GET" -> signInPage(ClubText.query(query), null)
            "POST" -> signIn(ClubText.query(body.decodeToString()))
            else -> notAllowed()
        }
        if (path == "/api/client/status") return if (method == "GET") status(headers) else notAllowed()
        if (path.startsWith("/files/")) return if (method == "GET") file(path.removePrefix("/files/")) else notAllowed()
        if (path == "/analytics/batch/") return post(method) { analytics(body) }

        val api = path.removePrefix("/api/client/cysara/").takeIf { it != path } ?: return notFound()
        val parts = api.split('/')
        return when {
            api.startsWith("lab/") -> lab(method, api.removePrefix("lab/"), headers, body)
            api == "license" -> post(method) { licence(headers, body) }
            api == "devices" -> if (method == "GET") refuseForUser(headers, "devices") else notAllowed()
            parts.size == 2 && parts[0] == "devices" -> if (method == "DELETE") refuseForUser(headers, "devices") else notAllowed()
            api == "classrooms" -> if (method == "GET") classrooms(headers) else notAllowed()
            api == "classrooms/join" -> post(method) { code(headers, body, "join_code", "classroom") }
            api == "redeem" -> post(method) { code(headers, body, "code", "redeem") }
            api == "courses" -> if (method == "GET") withUser(headers) { courses(it) } else notAllowed()
            parts.size == 3 && parts[0] == "lessons" && parts[2] in setOf("download", "video") ->
                post(method) { withUser(headers) { ticket(parts[1], parts[2] == "video") } }
            api == "progress" -> post(method) { withUser(headers) { record(it, body) } }
            else -> notFound()
        }
    }

    /** Records each event of a batch in the server's log, so a run shows what the plug-in reported. */
    private fun analytics(body: ByteArray): Reply {
        val batch = Json.parseToJsonElement(body.decodeToString()).jsonObject["batch"] as? kotlinx.serialization.json.JsonArray
            ?: return Reply.error(400, "bad_batch", "No batch.")
        batch.forEach { println("analytics event: $it") }
        return Reply.json(200, buildJsonObject { put("status", 1) })
    }

    // --- sign-in -------------------------------------------------------------------------------

    /** Only the plug-in's loopback callback is an acceptable place to send a session token. */
    private fun callback(raw: String?): URI? = runCatching { URI(raw!!) }.getOrNull()?.takeIf {
        it.scheme == "http" && it.host in setOf("127.0.0.1", "localhost") && it.port > 0 && it.path == "/cysara/callback"
    }

    private fun signInPage(params: Map<String, String>, problem: String?): Reply {
        val redirect = params["redirect_uri"]
        if (callback(redirect) == null) {
            return Reply.html(400, ClubText.page("Sign-in link not valid", "<p>This sign-in link does not come from CYSARA Coder.</p>"))
        }
        val hidden = """<input type="hidden" name="redirect_uri" value="${ClubText.esc(redirect!!)}">"""
        val known = if (params["account_choice"] == "1") users.values.sortedBy { it.clubId } else emptyList()
        val choices = known.joinToString("") { u ->
            """<form method="post" action="/auth/cysara">$hidden<input type="hidden" name="club_id" value="${ClubText.esc(u.clubId)}">""" +
                """<button type="submit">Continue as ${ClubText.esc(u.name)} &lt;${ClubText.esc(u.email)}&gt;</button></form>"""
        }
        val form = """<form method="post" action="/auth/cysara">$hidden""" +
            """<p><label>Name <input name="name" value="${ClubText.esc(params["name"].orEmpty())}"></label></p>""" +
            """<p><label>Email <input name="email" type="email" value="${ClubText.esc(params["email"].orEmpty())}"></label></p>""" +
            """<p><button type="submit" id="sign-in">Sign in</button></p></form>"""
        val error = problem?.let { """<p class="error">${ClubText.esc(it)}</p>""" }.orEmpty()
        return Reply.html(if (problem == null) 200 else 400, ClubText.page("Sign in to CYSARA Coder", error + choices + form))
    }

    private fun signIn(form: Map<String, String>): Reply {
        val redirect = callback(form["redirect_uri"]) ?: return signInPage(form, null)
        val user = form["club_id"]?.let { users[it] } ?: run {
            val name = form["name"].orEmpty().trim()
            val email = form["email"].orEmpty().trim()
            if (name.isEmpty() || !email.contains('@')) {
                return signInPage(form + ("account_choice" to "1"), "Enter your name and email address.")
            }
            users.values.firstOrNull { it.email.equals(email, ignoreCase = true) }
                ?: User("C${ids.incrementAndGet()}", name, email).also { users[it.clubId] = it }
        }
        val token = secret()
        sessions[token] = user.clubId
        val back = listOf("token" to token, "club_id" to user.clubId, "name" to user.name, "email" to user.email)
            .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, StandardCharsets.UTF_8)}" }
        val location = redirect.toString() + (if (redirect.rawQuery == null) "?" else "&") + back
        return Reply(303, "text/plain; charset=utf-8", ByteArray(0), mapOf("Location" to location))
    }

    private fun user(headers: Map<String, String>): User? =
        headers["authorization"]?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
            ?.let { sessions[it] }?.let { users[it] }

    private fun withUser(headers: Map<String, String>, work: (User) -> Reply): Reply =
        user(headers)?.let(work) ?: Reply.error(401, "unauthorized", "Sign in again: this session is not known to the club.")

    private fun status(headers: Map<String, String>): Reply = withUser(headers) { u ->
        Reply.json(200, buildJsonObject {
            putJsonObject("user") { put("club_id", u.clubId); put("name", u.name); put("email", u.email) }
        })
    }

    // --- licences: always refused --------------------------------------------------------------

    private fun licence(headers: Map<String, String>, body: ByteArray): Reply = withUser(headers) {
        val o = parse(body) ?: return@withUser badRequest()
        if (o.str("machine_id").isNullOrBlank()) return@withUser Reply.error(400, "invalid_request", "machine_id is required.")
        Reply.error(402, "no_license", "This club issues no licences.")
    }

    private fun refuseForUser(headers: Map<String, String>, what: String): Reply =
        withUser(headers) { Reply.error(403, "no_license", "This club keeps no $what: it issues no licences.") }

    private fun classrooms(headers: Map<String, String>): Reply =
        withUser(headers) { Reply.json(200, buildJsonObject { put("classrooms", buildJsonArray { }) }) }

    private fun code(headers: Map<String, String>, body: ByteArray, field: String, what: String): Reply = withUser(headers) {
        val code = parse(body)?.str(field)?.trim()
        if (code.isNullOrEmpty()) Reply.error(400, "invalid_code", "No code was sent.")
        else if (what == "classroom") Reply.error(404, "classroom_not_found", "No classroom has this join code.")
        else Reply.error(404, "code_not_found", "This code is not known to the club.")
    }

    private fun lab(method: String, path: String, headers: Map<String, String>, body: ByteArray): Reply = when (path) {
        "activate" -> post(method) {
            val o = parse(body) ?: return@post badRequest()
            if (o.str("code").isNullOrBlank() || o.str("machine_id").isNullOrBlank()) {
                Reply.error(400, "invalid_request", "code and machine_id are required.")
            } else Reply.error(404, "lab_code_not_found", "This lab code is not known to the club.")
        }
        // No lab token is ever issued, so none is valid.
        "license" -> post(method) { Reply.error(401, "lab_token_invalid", "This computer is not activated for a lab.") }
        else -> if (headers["x-cysara-lab-token"].isNullOrBlank()) Reply.error(401, "lab_token_missing", "No lab token was sent.")
        else Reply.error(401, "lab_token_invalid", "This computer is not activated for a lab.")
    }

    // --- courses -------------------------------------------------------------------------------

    private fun courses(user: User): Reply {
        val done = progress[user.clubId].orEmpty()
        return Reply.json(200, buildJsonObject {
            put("courses", buildJsonArray {
                catalog.courses.forEach { c ->
                    add(buildJsonObject {
                        put("id", c.id); put("slug", c.slug); put("title", c.title)
                        put("version", c.version); put("product", c.product)
                        put("entitled", ENTITLED)
                        put("lessons", buildJsonArray {
                            c.lessons.forEach { l ->
                                add(buildJsonObject {
                                    put("id", l.id); put("slug", l.slug); put("position", l.position)
                                    put("title", l.title); put("summary", l.summary)
                                    put("sha256", l.sha256); put("size", l.pack.size)
                                    put("free", l.free); put("open", open(l))
                                    put("progress", done[l.id])
                                    l.video?.let { v -> putJsonObject("video") { put("duration", l.duration); put("size", v.size) } }
                                })
                            }
                        })
                    })
                }
            })
        })
    }

    /** The club grants no product, so a lesson is open only when it is free. */
    private fun open(lesson: CatalogLesson): Boolean = lesson.free || ENTITLED

    private fun ticket(id: String, video: Boolean): Reply {
        val lesson = id.toLongOrNull()?.let(catalog::lesson) ?: return Reply.error(404, "lesson_not_found", "No such lesson.")
        if (!open(lesson)) return Reply.error(403, "not_entitled", "This lesson needs a licence.")
        if (video && lesson.video == null) return Reply.error(404, "video_not_found", "This lesson has no video.")
        val key = secret()
        val expires = Instant.now().plusSeconds(TICKET_SECONDS).let { Instant.ofEpochSecond(it.epochSecond) }
        tickets[key] = Ticket(lesson, video, expires)
        val name = if (video) lesson.videoName!! else "${lesson.slug}.zip"
        val url = "$filesBase/files/$key/${URLEncoder.encode(name, StandardCharsets.UTF_8)}"
        return Reply.json(200, buildJsonObject {
            put("url", url)
            if (!video) { put("sha256", lesson.sha256); put("size", lesson.pack.size) }
            put("expires_at", expires.toString())
        })
    }

    private fun file(rest: String): Reply {
        val ticket = tickets[rest.substringBefore('/')] ?: return Reply.error(404, "not_found", "No such file.")
        if (Instant.now().isAfter(ticket.expires)) {
            tickets.remove(rest.substringBefore('/'))
            return Reply.error(410, "expired", "This link has expired.")
        }
        return if (ticket.video) Reply(200, ticket.lesson.videoType!!, ticket.lesson.video!!)
        else Reply(200, "application/zip", ticket.lesson.pack)
    }

    private fun record(user: User, body: ByteArray): Reply {
        val o = parse(body) ?: return badRequest()
        val lesson = o.str("lesson_id")?.toLongOrNull()?.let(catalog::lesson)
            ?: return Reply.error(404, "lesson_not_found", "No such lesson.")
        val status = o.str("status")
        if (status !in STATUSES) return Reply.error(400, "invalid_status", "Unknown progress status.")
        if (!open(lesson)) return Reply.error(403, "not_entitled", "This lesson needs a licence.")
        val mine = progress.computeIfAbsent(user.clubId) { ConcurrentHashMap() }
        // Progress only moves forward: a lesson opened again after it was passed stays passed.
        val kept = mine.merge(lesson.id, status!!) { old, new -> if (STATUSES.indexOf(new) > STATUSES.indexOf(old)) new else old }
        return Reply.json(200, buildJsonObject { put("lesson_id", lesson.id); put("status", kept) })
    }

    // --- helpers -------------------------------------------------------------------------------

    private fun secret(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun parse(body: ByteArray): JsonObject? = runCatching { Json.parseToJsonElement(body.decodeToString()).jsonObject }.getOrNull()

    private fun post(method: String, work: () -> Reply): Reply = if (method == "POST") work() else notAllowed()
    private fun badRequest() = Reply.error(400, "bad_request", "The request body is not a JSON object.")
    private fun notFound() = Reply.error(404, "not_found", "No such endpoint.")
    private fun notAllowed() = Reply.error(405, "method_not_allowed", "Method not allowed.")

    companion object {
        /** Progress statuses, in the order a lesson goes through them. */
        val STATUSES = listOf("opened", "project_created", "passed")
        const val TICKET_SECONDS = 600L
        /** Nobody holds a product here: the stand-in issues no licences. */
        const val ENTITLED = false
    }
}

object ClubServer {
    @JvmStatic
    fun main(args: Array<String>) {
        val port = (args.getOrNull(0) ?: System.getenv("CLUB_PORT")?.takeIf { it.isNotBlank() } ?: "8765").toInt()
        val courses = Path.of(args.getOrNull(1) ?: System.getenv("CLUB_COURSES")?.takeIf { it.isNotBlank() } ?: "stubs/club/courses")
        val catalog = Catalog.load(courses)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        val tls = System.getenv("CLUB_KEYSTORE")?.takeIf { it.isNotBlank() }?.let { Path.of(it) }?.let(::httpsServer)
        val club = Club(catalog, base, tls?.let { "https://127.0.0.1:${it.address.port}" } ?: base)
        for (s in listOfNotNull(server, tls)) {
            s.createContext("/") { exchange -> serve(club, exchange) }
            s.executor = Executors.newCachedThreadPool()
            Runtime.getRuntime().addShutdownHook(Thread { s.stop(0) })
            s.start()
        }
        println("club stand-in listening on $base (${catalog.courses.size} course(s) from $courses)")
        tls?.let { println("club stand-in serves lesson files on https://127.0.0.1:${it.address.port}") }
    }

    /** An HTTPS server on a free port of 127.0.0.1 with the key of [keystore]. */
    private fun httpsServer(keystore: Path): HttpsServer {
        val password = (System.getenv("CLUB_KEYSTORE_PASSWORD")?.takeIf { it.isNotBlank() } ?: "cysara-club").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(keystore).use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val context = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            .apply { httpsConfigurator = HttpsConfigurator(context) }
    }

    private fun serve(club: Club, exchange: HttpExchange) {
        val reply = try {
            val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() }
            val body = exchange.requestBody.use { it.readBytes() }
            club.handle(exchange.requestMethod, exchange.requestURI.rawPath.let { URLDecoder.decode(it.replace("+", "%2B"), StandardCharsets.UTF_8) },
                exchange.requestURI.rawQuery, headers, body)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply.error(500, "internal", e.toString())
        }
        println("${exchange.requestMethod} ${exchange.requestURI.rawPath} -> ${reply.status}")
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.responseHeaders.add("Cache-Control", "no-store")
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        val head = exchange.requestMethod == "HEAD" || reply.body.isEmpty()
        exchange.sendResponseHeaders(reply.status, if (head) -1 else reply.body.size.toLong())
        exchange.responseBody.use { if (!head) it.write(reply.body) }
    }
}

/** Query strings, form bodies and the page frame. */
object ClubText {
    fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        if (i < 0) dec(it) to "" else dec(it.substring(0, i)) to dec(it.substring(i + 1))
    }

    private fun dec(s: String) = URLDecoder.decode(s, StandardCharsets.UTF_8)

    fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    fun page(title: String, content: String): String = """<!doctype html>
<html><head><meta charset="utf-8"><title>${esc(title)}</title>
<style>body{font-family:sans-serif;max-width:30em;margin:3em auto}form{margin:1em 0}.error{color:#b00}</style>
</head><body><h1>${esc(title)}</h1>
$content
<p><small>Club stand-in on this computer.</small></p>
</body></html>
"""
}
