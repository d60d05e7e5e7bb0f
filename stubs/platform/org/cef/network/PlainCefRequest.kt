// Stand-in for the IntelliJ Platform's JCEF (Chromium's native side): the request the JBCefBrowser
// stand-in hands to the plug-in's request handlers. The jcef-api jar's own CefRequest.create() needs
// the CEF natives, and CefRequest can only be subclassed from its own package, hence this package.
package org.cef.network

class PlainCefRequest(
    private var url: String?,
    private val resourceType: ResourceType = ResourceType.RT_MAIN_FRAME,
    private val transitionType: TransitionType = TransitionType.TT_EXPLICIT,
) : CefRequest() {
    private var method: String? = "GET"
    private var referrer: String? = null
    private var referrerPolicy: ReferrerPolicy = ReferrerPolicy.REFERRER_POLICY_DEFAULT
    private var postData: CefPostData? = null
    private val headers = PlainCefHeaders()
    private var flags = 0
    private var firstParty: String? = null

    override fun dispose() {}
    /**
     * Always 0 here; CEF gives each request its own identifier.
     */
    override fun getIdentifier(): Long = 0
    /**
     * Reports read-only, yet the setters below still apply; CEF ignores changes to a read-only
     * request.
     */
    override fun isReadOnly(): Boolean = true
    override fun getURL(): String? = url
    override fun setURL(url: String?) { this.url = url }
    override fun getMethod(): String? = method
    override fun setMethod(method: String?) { this.method = method }
    override fun setReferrer(url: String?, policy: ReferrerPolicy?) {
        referrer = url
        referrerPolicy = policy ?: ReferrerPolicy.REFERRER_POLICY_DEFAULT
    }
    override fun getReferrerURL(): String? = referrer
    override fun getReferrerPolicy(): ReferrerPolicy = referrerPolicy
    override fun getPostData(): CefPostData? = postData
    override fun setPostData(postData: CefPostData?) { this.postData = postData }
    override fun getHeaderByName(name: String): String? = headers.get(name)
    override fun setHeaderByName(name: String, value: String, overwrite: Boolean) = headers.set(name, value, overwrite)
    override fun getHeaderMap(map: MutableMap<String, String>) = headers.copyTo(map)
    override fun setHeaderMap(map: Map<String, String>) = headers.replace(map)
    override fun set(url: String?, method: String?, postData: CefPostData?, map: Map<String, String>) {
        this.url = url
        this.method = method
        this.postData = postData
        setHeaderMap(map)
    }
    override fun getFlags(): Int = flags
    override fun setFlags(flags: Int) { this.flags = flags }
    override fun getFirstPartyForCookies(): String? = firstParty
    override fun setFirstPartyForCookies(url: String?) { firstParty = url }
    override fun getResourceType(): ResourceType = resourceType
    override fun getTransitionType(): TransitionType = transitionType
}

/** The header fields of a plain request or response: names match without regard to case, as in HTTP. */
internal class PlainCefHeaders {
    private val fields = LinkedHashMap<String, String>()

    fun get(name: String): String? = fields.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
    fun set(name: String, value: String, overwrite: Boolean) {
        val old = fields.keys.firstOrNull { it.equals(name, ignoreCase = true) }
        if (old != null && !overwrite) return
        old?.let(fields::remove)
        fields[name] = value
    }
    fun copyTo(map: MutableMap<String, String>) = map.putAll(fields)
    fun replace(map: Map<String, String>) { fields.clear(); fields.putAll(map) }
}
