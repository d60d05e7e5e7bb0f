package cysara.license

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.messages.Topic
import cysara.account.ClubAuth
import cysara.account.CysaraAccount
import java.io.IOException
import java.net.InetAddress
import java.security.PublicKey
import java.time.Instant
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Holds the licence, keeps it fresh in the background, and tells the rest
 * of the IDE what may run.
 *
 * Refreshing is daily, and tied to the signed-in account. Anything that
 * changes the state is rebroadcast so open panels redraw.
 */
@Service(Service.Level.APP)
class LicenseService : Disposable {

    /** The outcome of the latest refresh, for anything that redraws on it. */
    fun interface Listener {
        fun changed(state: LicenseState)
    }

    /** Override point for tests; production signs in through the account. */
    internal var signedIn: () -> Boolean = { CysaraAccount.getInstance().signedIn }
    internal var bearer: () -> String? = { CysaraAccount.getInstance().token() }

    @Volatile
    var state: LicenseState = LicenseState.NeedsSignIn
        private set

    /** The verified licence behind `state`. */
    @Volatile
    var claims: LicenseClaims? = null
        private set

    /** The seats to make room on when the last refresh hit the device cap. */
    @Volatile
    var devices: List<Device> = emptyList()
        private set

    /** True while a refresh is in flight. */
    @Volatile
    var refreshing: Boolean = false
        private set

    /** The verified lab licence of this computer, if it was activated for a lab. */
    @Volatile
    var labClaims: LicenseClaims? = null
        private set

    @Volatile
    var labOrganization: String? = null
        private set

    internal var labSecret: SecretStore = PasswordSafeStore(LAB_CREDENTIALS)

    internal var key: () -> PublicKey = { LicenseTokens.builtInKey }

    internal var machineId: () -> String = MachineId::get

    private var started = false
    private var account: String? = null
    private var daily: ScheduledFuture<*>? = null

    /**
     * Begin keeping the licence current: whenever the signed-in account
     * changes, and once a day.
     */
    @Synchronized
    fun start() {
        // Calling start a second time, or with licensing disabled, subscribes nothing and
        // schedules nothing.
        if (started || disabled) return
        started = true
        val profile = CysaraAccount.getInstance().profile
        account = profile?.clubId
        ApplicationManager.getApplication().messageBus.connect(this)
            .subscribe(CysaraAccount.TOPIC, CysaraAccount.Listener { a ->
                val who = a.profile?.let { it.clubId.ifBlank { it.email } }
                // A profile with a blank clubId is keyed by its email instead, so this comparison
                // against the initial clubId-only value can trigger one extra refresh after start;
                // a repeated event for the same account does nothing.
                if (who == account) return@Listener
                account = who
                if (who == null) forget() else refreshAsync()
            })

        // An initial delay of zero runs the first pass right away on the scheduler thread; later
        // passes start 24 hours after the previous one ends.
        daily = AppExecutorUtil.getAppScheduledExecutorService()
            .scheduleWithFixedDelay({
                autoActivateLab()
                refresh()
            }, 0, 24, TimeUnit.HOURS)
    }

    /**
     * Activates this computer for a lab with the configured code, unless it
     * already holds a lab licence or that code was refused before.
     */
    internal fun autoActivateLab() {
        if (disabled || labClaims != null) return
        val code = labCodeSetting() ?: return
        // A code the server refused once is remembered and never retried automatically;
        // configuring a different code clears the block because the stored value no longer
        // matches.
        if (properties.getValue(LAB_AUTO_FAILED_KEY) == code) return
        // A stored lab secret means activation already happened, even when the lab token failed to
        // verify at load; the daily refresh of the lab licence handles that case instead.
        if (runCatching { labSecret.get() }.getOrNull() != null) return
        try {
            activateLab(code, deviceName())
        } catch (e: ClubApiException) {
            LOG.warn("lab auto-activation refused: ${e.error} ${e.message}")
            properties.setValue(LAB_AUTO_FAILED_KEY, code)
        } catch (e: Exception) {
            LOG.info("lab auto-activation failed: ${e.message}")
        }
    }

    @Synchronized
    fun activateLab(code: String, name: String?): LabComputer {
        val got = CysaraLabApi.activate(ClubApi(ClubAuth.baseUrl()), code, machineId(), name)
        // The token is verified before anything is stored, so a token that fails verification
        // leaves the previous lab secret and claims untouched and surfaces as an IOException.
        val verified = try {
            LicenseTokens.verify(got.token, key(), machineId())
        } catch (e: LicenseTokenException) {
            throw IOException(e.message)
        }
        labSecret.set(got.labToken)
        storeLab(got.token, verified, got.computer)
        evaluate()
        return got.computer
    }

    private fun refreshLab() {
        val secret = runCatching { labSecret.get() }.getOrNull() ?: return
        try {
            val (token, computer) = CysaraLabApi.license(ClubApi(ClubAuth.baseUrl()), secret, machineId())
            storeLab(token, LicenseTokens.verify(token, key(), machineId()), computer)
        } catch (e: ClubApiException) {
            // Only 401 and 403 end the lab licence; any other status, a network error or a
            // rejected token keeps the last verified lab claims.
            if (e.status != 401 && e.status != 403) {
                LOG.info("lab refresh failed: ${e.message}")
            } else {
                LOG.warn("lab license ended: ${e.error}")
                forgetLab()
            }
        } catch (e: LicenseTokenException) {
            LOG.warn("lab token rejected: ${e.message}")
        } catch (e: Exception) {
            LOG.info("lab refresh failed: ${e.message}")
        }
    }

    private fun storeLab(token: String, claims: LicenseClaims, computer: LabComputer) {
        labClaims = claims
        // A response without an organization keeps the one already known rather than clearing it.
        labOrganization = computer.organization ?: labOrganization
        properties.setValue(LAB_TOKEN_KEY, token)
        labOrganization?.let { properties.setValue(LAB_ORGANIZATION_KEY, it) }
        properties.setValue(SEEN_KEY, clock().epochSecond.toString())
    }

    fun forgetLab() {
        labClaims = null
        labOrganization = null
        // Failing to clear the stored secret does not stop the rest of the lab data from being
        // cleared.
        runCatching { labSecret.set(null) }
        properties.unsetValue(LAB_TOKEN_KEY)
        properties.unsetValue(LAB_ORGANIZATION_KEY)
        evaluate()
    }

    fun classrooms(): List<Classroom> =
        bearer()?.let { CysaraAccountApi.classrooms(ClubApi(ClubAuth.baseUrl(), it)) } ?: emptyList()

    fun labToken(): String? =
        if (labClaims == null) null else runCatching { labSecret.get() }.getOrNull()

    fun machine(): String = machineId()

    val labActivated: Boolean
        get() = labClaims != null

    fun entitlements(): Set<String> = LicenseStates.entitlements(listOf(claims, labClaims), clock())

    fun refreshAsync() {
        ApplicationManager.getApplication().executeOnPooledThread { refresh() }
    }

    /** One pass, blocking. */
    @Synchronized
    fun refresh() {
        if (disabled) return
        // Publishing here lets panels show the refresh in progress; the finally block always
        // clears the flag, re-evaluates and publishes, even on the early returns below.
        refreshing = true
        publish()
        try {
            // The lab licence is refreshed before the sign-in check, so a computer activated for a
            // lab stays current with nobody signed in.
            refreshLab()
            if (!signedIn()) {
                forget()
                return
            }
            // A signed-in account without a token is treated the same as being signed out.
            val bearer = bearer() ?: run { forget(); return }
            when (val it = LicenseClient(ClubAuth.baseUrl(), bearer)
                .fetch(machineId(), deviceName(), platform())) {
                is LicenseFetch.Issued -> try {
                    claims = LicenseTokens.verify(it.token, key(), machineId())
                    devices = emptyList()
                    properties.setValue(TOKEN_KEY, it.token)
                    properties.unsetValue(TOO_MANY_KEY)
                    properties.setValue(SEEN_KEY, clock().epochSecond.toString())
                } catch (e: LicenseTokenException) {
                    LOG.warn("license token rejected: ${e.message}")
                }
                is LicenseFetch.TooManyDevices -> {
                    devices = it.devices
                    // The flag is persisted so the device-cap state survives a restart, while the
                    // device list itself only lives in memory.
                    properties.setValue(TOO_MANY_KEY, true)
                    onTooManyDevices(it.devices)
                }
                LicenseFetch.SignedOut -> {
                    forget()
                    // Signing out triggers the account listener, which sees a null account and
                    // calls forget again; that second pass finds nothing left to clear.
                    ApplicationManager.getApplication().invokeLater(
                        { CysaraAccount.getInstance().signOut() }, ModalityState.any()
                    )
                }
                is LicenseFetch.Failed -> LOG.info("license refresh failed: ${it.message}")
            }
        } finally {
            refreshing = false
            val before = state
            // The end of the check is published even when the state stays the same.
            if (evaluate() == before) publish()
        }
    }

    /** Override point for tests. Production asks the user to make room. */
    internal var onTooManyDevices: (List<Device>) -> Unit = { LicenseUi.showDevices(null, it) }

    /** API access with the signed-in account, for act-on-it calls. */
    fun client(): LicenseClient? = bearer()?.let { LicenseClient(ClubAuth.baseUrl(), it) }

    /** Tests pin the clock; production leaves the default. */
    internal var clock: () -> Instant = Instant::now

    /**
     * This runs when the service is first created; a failure to load is logged, not thrown, so the
     * service still comes up with no claims.
     */
    init {
        if (!disabled) {
            runCatching { load() }.onFailure { LOG.warn(it) }
        }
    }

    /** The lab code from the system property, else from the environment; blank counts as unset. */
    internal var labCodeSetting: () -> String? = {
        System.getProperty(LAB_CODE_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: System.getenv(LAB_CODE_VARIABLE)?.takeIf { it.isNotBlank() }
    }

    /** Recompute the state without a network call. */
    fun evaluate(): LicenseState {
        // The disabled state is set directly and nothing is published.
        if (disabled) {
            return LicenseState.Disabled.also { state = it }
        }
        val now = clock()
        val seen = properties.getValue(SEEN_KEY)?.toLongOrNull()
            ?.let { Instant.ofEpochSecond(it) }
        val next = LicenseStates.evaluate(
            claims = claims,
            signedIn = signedIn(),
            tooManyDevices = properties.getBoolean(TOO_MANY_KEY),
            now = now,
            latestSeen = seen,
            lab = labClaims,
            labOrganization = labOrganization,
        )
        // Only a later moment may move the watermark: the clock can be
        // wound back and must never be allowed to wind the evidence back too.
        if (seen == null || now.isAfter(seen)) {
            properties.setValue(SEEN_KEY, now.epochSecond.toString())
        }
        val changed = next != state
        state = next
        // Listeners hear only real state changes; a state equal to the current one is not
        // rebroadcast.
        if (changed) publish()
        return next
    }

    private fun load() {
        // A stored token that no longer verifies for this machine or key simply loads as no
        // claims.
        claims = properties.getValue(TOKEN_KEY)?.let {
            runCatching { LicenseTokens.verify(it, key(), machineId()) }.getOrNull()
        }
        labClaims = properties.getValue(LAB_TOKEN_KEY)?.let {
            runCatching { LicenseTokens.verify(it, key(), machineId()) }.getOrNull()
        }
        labOrganization = properties.getValue(LAB_ORGANIZATION_KEY)
        evaluate()
    }

    internal fun reload() {
        load()
    }

    private fun forget() {
        claims = null
        devices = emptyList()
        properties.unsetValue(TOKEN_KEY)
        properties.unsetValue(TOO_MANY_KEY)
        evaluate()
    }

    private fun publish() {
        val app = ApplicationManager.getApplication()
        // The state is read when the queued task runs, not when it is queued, so listeners always
        // receive the latest value.
        app.invokeLater(
            { app.messageBus.syncPublisher(TOPIC).changed(state) },
            ModalityState.any()
        )
    }

    override fun dispose() { daily?.cancel(false) }

    private val properties get() = PropertiesComponent.getInstance()

    companion object {
        private const val TOKEN_KEY = "cysara.license.token"
        private const val TOO_MANY_KEY = "cysara.license.tooManyDevices"
        private const val SEEN_KEY = "cysara.license.latestSeen"
        const val LAB_TOKEN_KEY = "cysara.license.labToken"
        const val LAB_ORGANIZATION_KEY = "cysara.license.labOrganization"
        const val LAB_AUTO_FAILED_KEY = "cysara.license.labAutoFailed"
        const val LAB_CODE_PROPERTY = "cysara.lab.code"
        const val LAB_CODE_VARIABLE = "CYSARA_LAB_CODE"
        private val LOG = Logger.getInstance(LicenseService::class.java)
        private val LAB_CREDENTIALS = CredentialAttributes(generateServiceName("CYSARA Coder", "lab"))

        @Topic.AppLevel
        val TOPIC: Topic<Listener> = Topic(Listener::class.java, Topic.BroadcastDirection.NONE)

        val disabled: Boolean
            get() = System.getProperty("cysara.license.disabled") == "true"

        fun getInstance(): LicenseService = service()
        @get:JvmName("instance")
        val instance: LicenseService get() = getInstance()

        // The environment variable is tried first, then the host name with everything after the
        // first dot removed, and an empty string if that lookup fails.
        fun deviceName(): String = System.getenv("COMPUTERNAME")
            ?: runCatching { InetAddress.getLocalHost().hostName.substringBefore('.') }.getOrDefault("")

        // Any platform other than Windows or macOS is reported as Linux.
        fun platform(): String = when {
            SystemInfo.isWindows -> "Windows"
            SystemInfo.isMac -> "macOS"
            else -> "Linux"
        }
    }
}
