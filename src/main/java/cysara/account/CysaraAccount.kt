/*
 * Keeps one app-wide signed-in account: a profile held in plain settings and a bearer token held
 * in PasswordSafe. Sign-in runs as a cancellable background task that starts a loopback HTTP
 * server on a free port, opens the browser with a random state value, and polls until the callback
 * yields a session or ten minutes pass. The session is then stored, and `verified` is set so that
 * `verifyOnce` skips the status check. That check runs once per run, signs out on 401 or 403, and
 * refreshes the name and club id on success. Every change to `profile` or `signingIn` is published
 * on `TOPIC` from the UI thread.
 */
package cysara.account

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.BrowserUtil
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.SecureRandom
import java.time.Duration
import java.util.HexFormat
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import cysara.CysaraBundle
import cysara.analytics.Analytics
import cysara.license.ClientHeaders

/**
 * The CYSARA Coder account: who you are signed in as.
 *
 * Sign-in happens in a browser, not in the IDE. The club's page sends the result back
 * to a loopback server on this machine, and the session token is kept in PasswordSafe.
 */
@Service(Service.Level.APP)
class CysaraAccount {

  /**
   * Subscribers to `TOPIC` receive the same account instance after any sign-in, sign-out, profile
   * refresh or change to the waiting flag.
   */
  fun interface Listener {
    fun changed(account: CysaraAccount)
  }

  /**
   * This is read from settings when the service is built, so a restarted IDE shows the last
   * account before any network check. Null means signed out.
   */
  @Volatile
  var profile: Profile? = loadProfile()
    private set

  /** True while a sign-in is waiting on the browser. There is only ever one. */
  @Volatile
  var signingIn = false
    private set

  /** Have we already checked that this session is still valid with the club this run. */
  @Volatile
  private var verified = false

  /**
   * This depends only on the profile. A profile whose token is missing still counts as signed in
   * until `verifyOnce` finds the gap.
   */
  val signedIn: Boolean get() = profile != null

  /** Open the club's sign-in page in the browser and wait for it to come back. */
  fun signIn(project: Project?) {
    // A second call while the browser is pending returns without starting another server or tab.
    if (signingIn) return
    signingIn = true
    changed()

    ProgressManager.getInstance().run(
      object : Task.Backgroundable(project, CysaraBundle.message("account.signin.progress"), true) {
        override fun run(indicator: ProgressIndicator) {
          indicator.text = CysaraBundle.message("account.signin.waiting")
          // This blocks until a session arrives, and throws on cancel or timeout. `store` and the
          // success notice therefore run only with a real session.
          val session = waitForCallback(indicator)
          store(session)
          Analytics.capture("signed_in")
          notify(
            CysaraBundle.message("account.signin.done", session.profile.label),
            NotificationType.INFORMATION,
          )
        }

        override fun onThrowable(error: Throwable) {
          Analytics.capture("sign_in_failed", mapOf("error" to error.javaClass.simpleName))
          notify(
            CysaraBundle.message("account.signin.failed", error.message ?: error.javaClass.simpleName),
            NotificationType.WARNING,
          )
        }

        // This runs after both success and failure, so the flag is cleared and a later sign-in can
        // start.
        override fun onFinished() {
          signingIn = false
          changed()
        }
      },
    )
  }

  fun signOut() {
    // Signing out twice sends no second analytics event or listener call.
    if (profile == null) return
    Analytics.capture("signed_out")
    profile = null
    properties.unsetValue(PROFILE_KEY)
    changed()
    // Drop the stored token off the UI thread.
    ApplicationManager.getApplication().executeOnPooledThread {
      // Passing null credentials removes the stored entry.
      PasswordSafe.instance.set(CREDENTIALS, null)
    }
  }

  /**
   * Ask the club whether this session is still good, once per run.
   */
  fun verifyOnce() {
    // The flag is set before the request starts, so calls made while it runs return at once. It is
    // not reset on failure, so a failed check is not retried this run.
    if (verified || profile == null) return
    verified = true

    ApplicationManager.getApplication().executeOnPooledThread {
      // A profile without a token is treated the same as a rejected session.
      val token = PasswordSafe.instance.getPassword(CREDENTIALS) ?: run {
        expired()
        return@executeOnPooledThread
      }
      // Any exception here, such as a network failure or timeout, yields null and leaves the
      // account untouched.
      val response = runCatching {
        val request = HttpRequest.newBuilder(URI(ClubAuth.statusUrl(ClubAuth.baseUrl())))
          .timeout(Duration.ofSeconds(15))
          .header("Authorization", "Bearer $token")
          .header("Accept", "application/json")
          .run(ClientHeaders::identify)
          .GET()
          .build()
        http.send(request, HttpResponse.BodyHandlers.ofString())
      }.getOrNull() ?: return@executeOnPooledThread

      when (response.statusCode()) {
        401, 403 -> expired()
        in 200..299 -> runCatching {
          // Absent fields keep their old values. For example, `{"user":{"name":"Ana"}}` updates
          // the name and keeps the stored club id. Malformed JSON is swallowed by `runCatching`.
          val user = Json.parseToJsonElement(response.body()).jsonObject["user"]?.jsonObject
          if (user != null) {
            profile?.let { old ->
              val fresh = old.copy(
                name = user["name"]?.jsonPrimitive?.content ?: old.name,
                clubId = user["club_id"]?.jsonPrimitive?.content ?: old.clubId,
              )
              // Data class equality skips the save and the event when the club returns what is
              // already stored.
              if (fresh != old) {
                profile = fresh
                saveProfile(fresh)
                changed()
              }
            }
          }
        }
        else -> Unit  // a flaky club is not grounds to log anyone out
      }
    }
  }

  /** The bearer token. Null when nobody is signed in. */
  fun token(): String? = if (profile != null) PasswordSafe.instance.getPassword(CREDENTIALS) else null

  /**
   * The guard keeps the warning from showing when nobody was signed in.
   */
  private fun expired() {
    if (profile == null) return
    signOut()
    notify(CysaraBundle.message("account.expired"), NotificationType.WARNING)
  }

  /** Wait for the browser to hand back a code, or give up after ten minutes. */
  private fun waitForCallback(indicator: ProgressIndicator): Session {
    // Sixteen random bytes give a 32-character hex state, which is passed both to the authorize
    // redirect and to callback parsing.
    val state = HexFormat.of().formatHex(ByteArray(16).also(SecureRandom()::nextBytes))
    val callback = CompletableFuture<Session>()

    val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    server.createContext(ClubAuth.CALLBACK_PATH) { exchange ->
      // The code arrives in the query of the request.
      val session = ClubAuth.parseCallback(exchange.requestURI.rawQuery, state)
      // The browser gets its page before the future completes. A rejected callback gets 400 and
      // the wait goes on for a later request.
      reply(exchange, if (session != null) 200 else 400, page(session?.profile))
      if (session != null) callback.complete(session)
    }
    server.start()

    try {
      val redirect = ClubAuth.redirectUri(server.address.port, state)
      BrowserUtil.browse(ClubAuth.authorizeUrl(ClubAuth.baseUrl(), redirect))

      // Polling every 250 ms lets a click on cancel take effect within that time. Each timeout
      // only checks the deadline.
      val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(10)
      while (true) {
        indicator.checkCanceled()
        try {
          return callback.get(250, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
          // For example, once ten minutes have passed, the next 250 ms timeout throws.
          // `onThrowable` then reports the bundled timeout message.
          if (System.nanoTime() > deadline) {
            throw IllegalStateException(CysaraBundle.message("account.signin.timeout"))
          }
        }
      }
    } finally {
      // This stops the server on success, timeout and cancel alike, allowing up to one second for
      // open exchanges.
      server.stop(1)
    }
  }

  /**
   * Success and failure share one template. Only the texts, the icon and the tone change, with an
   * empty tone on success and "error" on failure.
   */
  private fun page(profile: Profile?): String {
    val ok = profile != null
    return ClubAuth.page(
      resource("callback.html"),
      mapOf(
        "title" to CysaraBundle.message(if (ok) "account.page.done.title" else "account.page.invalid.title"),
        "message" to CysaraBundle.message(if (ok) "account.page.done" else "account.page.invalid"),
        "account" to (profile?.label ?: ""),
        "foot" to CysaraBundle.message("account.page.foot"),
        "tone" to if (ok) "" else "error",
        "icon" to if (ok) CHECK_ICON else ALERT_ICON,
        "logo" to resource("logo-cysara.svg"),
      ),
      setOf("icon", "logo"),
    )
  }

  /** A classpath resource, read as UTF-8 text. */
  private fun resource(name: String): String =
    javaClass.getResource(name)!!.readBytes().toString(Charsets.UTF_8)

  /**
   * The body is UTF-8, since Kotlin's `toByteArray` defaults to it, matching the header. Its exact
   * length is sent up front.
   */
  private fun reply(exchange: HttpExchange, status: Int, html: String) {
    val bytes = html.toByteArray()
    exchange.responseHeaders.apply {
      add("Content-Type", "text/html; charset=utf-8")
      add("Cache-Control", "no-store")
      add("Referrer-Policy", "no-referrer")
    }
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  /**
   * The credential's user name is the club id, or the email when the club id is blank.
   */
  private fun store(session: Session) {
    PasswordSafe.instance.set(
      CREDENTIALS,
      Credentials(session.profile.clubId.ifBlank { session.profile.email }, session.token),
    )
    // The token is saved before `profile` is set, so `token()` finds it as soon as the account
    // appears signed in.
    saveProfile(session.profile)
    profile = session.profile
    verified = true
  }

  // The account profile lives in plain settings; only the token goes to PasswordSafe.

  private fun saveProfile(profile: Profile) =
    properties.setValue(
      PROFILE_KEY,
      listOf(profile.clubId, profile.name, profile.email)
        .joinToString("\t") { it.replace('\t', ' ') },
    )

  /**
   * Exactly three tab-separated fields are needed, otherwise the result is null. Saving replaces
   * tabs inside values with spaces, which keeps the count at three even for empty fields, for
   * example "\t\t" gives three empty strings.
   */
  private fun loadProfile(): Profile? =
    properties.getValue(PROFILE_KEY)?.split('\t')?.takeIf { it.size == 3 }
      ?.let { Profile(clubId = it[0], name = it[1], email = it[2]) }

  /**
   * Callers may be on pooled or task threads. `invokeLater` with any modality delivers on the UI
   * thread even while a modal dialog is open.
   */
  private fun changed() {
    ApplicationManager.getApplication().invokeLater(
      { ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).changed(this) },
      ModalityState.any(),
    )
  }

  /**
   * Passing null to `notify` shows the balloon without tying it to a project.
   */
  private fun notify(text: String, type: NotificationType) =
    NotificationGroupManager.getInstance()
      .getNotificationGroup("CYSARA Account")
      .createNotification(text, type)
      .notify(null)

  /**
   * The application-level settings instance is looked up on each use.
   */
  private val properties: PropertiesComponent get() = PropertiesComponent.getInstance()

  companion object {
    /** One credential for the whole app, regardless of which project opened. */
    private val CREDENTIALS =
      CredentialAttributes(generateServiceName("CYSARA Coder", "account"))

    // The settings key under which the tab-joined profile text is kept.
    private const val PROFILE_KEY = "cysara.account.profile"

    @Topic.AppLevel
    val TOPIC: Topic<Listener> =
      Topic(Listener::class.java, Topic.BroadcastDirection.NONE)

    // One client is shared by all status checks and is built on first use. A connection that takes
    // over ten seconds fails before the 15-second request timeout.
    private val http: HttpClient by lazy {
      HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    }

    // This returns the app-level service, so every caller shares one account state.
    fun getInstance(): CysaraAccount = service()
    @get:JvmName("instance")
    val instance: CysaraAccount get() = getInstance()

    // Icons for the callback page.
    private const val CHECK_ICON =
      """<svg viewBox="0 0 24 24" aria-hidden="true"><path d="M5 12.5l4.5 4.5L19 7.5"/></svg>"""

    private const val ALERT_ICON =
      """<svg viewBox="0 0 24 24" aria-hidden="true"><path d="M12 7v6M12 17h.01"/></svg>"""
  }
}
