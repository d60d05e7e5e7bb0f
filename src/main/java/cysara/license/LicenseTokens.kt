package cysara.license

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Reads the licensing server's tokens: verifies the Ed25519 signature offline
 * against the public key baked into the plugin, then parses the claims.
 */
object LicenseTokens {
    private val json = Json { ignoreUnknownKeys = true }
    private val urlDecoder = Base64.getUrlDecoder()

    /** The public key bundled with the plugin: the first non-empty line of the
     * resource that is not a `#` comment. */
    val builtInKey: PublicKey by lazy {
        val resource = LicenseTokens::class.java.getResource("/cysara/license-public-key.txt")
            ?: throw IllegalStateException("license public key missing")
        val raw = resource.readBytes().toString(Charsets.UTF_8)
        raw.lines()
            .map(String::trim)
            .first { it.isNotEmpty() && !it.startsWith("#") }
            .let(::publicKey)
    }

    /** Decodes a raw Ed25519 public key given as base64. */
    fun publicKey(base64: String): PublicKey {
        val raw = Base64.getDecoder().decode(base64.trim())
        // Only a raw 32-byte key fits the fixed 12-byte SPKI prefix below, so any other length is
        // rejected before it reaches the key factory.
        if (raw.size != 32) throw IllegalArgumentException("an Ed25519 public key is 32 bytes")
        // X.509 SPKI wrapper for Ed25519.
        val prefix = byteArrayOf(
            0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00,
        )
        return KeyFactory.getInstance("Ed25519")
            .generatePublic(X509EncodedKeySpec(prefix + raw))
    }

    /**
     * Verifies [token] and returns its claims.
     *
     * The token's machine id has to match [machineId], ignoring case.
     * @throws LicenseTokenException if the token is malformed, forged, or for
     *   another machine.
     */
    fun verify(token: String, key: PublicKey, machineId: String): LicenseClaims {
        val parts = token.trim().split('.')
        // A JWT has exactly three dot-separated parts: header, payload and signature.
        if (parts.size != 3) fail("not a JWT")

        val header = parse(parts[0])
        // Only EdDSA is accepted, so a header naming any other algorithm is refused before the
        // signature is checked.
        if (header["alg"]?.jsonPrimitive?.content != "EdDSA") fail("unexpected algorithm")

        val signature = runCatching { urlDecoder.decode(parts[2]) }
            .getOrElse { fail("bad signature encoding") }

        // Any exception while verifying, such as a key of the wrong type or a malformed signature,
        // counts as a mismatch instead of escaping.
        val ok = runCatching {
            val sig = Signature.getInstance("Ed25519")
            sig.initVerify(key)
            // The signed input is the header and payload exactly as they appear in the token,
            // joined by a dot, not a re-encoding of the parsed JSON.
            sig.update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
            sig.verify(signature)
        }.getOrDefault(false)
        if (!ok) fail("signature does not match")

        // Claims are parsed only after the signature checks out, so unsigned content never reaches
        // the claim parser.
        val claims = claims(parse(parts[1]))
        if (!claims.machineId.equals(machineId, ignoreCase = true)) {
            fail("token is for another computer")
        }
        return claims
    }

    private fun claims(body: JsonObject): LicenseClaims = try {
        LicenseClaims(
            subject = (body["sub"] as? JsonPrimitive)?.content ?: fail("missing sub"),
            issuedAt = claimSeconds(body, "iat"),
            expires = claimSeconds(body, "exp"),
            machineId = claimText(body, "mid") ?: fail("missing mid"),
            name = claimText(body, "name") ?: "",
            trialEnds = claimText(body, "trial_ends_at")?.let(::instant),
            entitlements = (body["ent"] as? JsonArray ?: JsonArray(emptyList())).map { element ->
                val obj = element.jsonObject
                // A null or absent "e" gives an entitlement with no end date.
                Entitlement(
                    product = obj["p"]?.jsonPrimitive?.content ?: fail("entitlement without product"),
                    ends = obj["e"]
                        ?.takeIf { it !is JsonNull }
                        ?.jsonPrimitive?.content
                        ?.let(::instant),
                )
            },
        )
    } catch (e: LicenseTokenException) {
        // Failures already raised with their own message pass through unchanged; the next branch
        // wraps only other parse errors.
        throw e
    } catch (e: Exception) {
        fail("bad claims: ${e.message}")
    }

    /** Parses an ISO-8601 timestamp, with an offset or as a plain instant. */
    fun instant(iso: String): Instant = runCatching {
        // A timestamp with an offset is tried first; if that parse fails, the text is read again
        // as a plain UTC instant, whose exception propagates.
        java.time.OffsetDateTime.parse(iso).toInstant()
    }.getOrElse { Instant.parse(iso) }

    private fun parse(part: String): JsonObject = runCatching {
        json.parseToJsonElement(urlDecoder.decode(part).toString(Charsets.UTF_8)).jsonObject
    }.getOrElse { fail("bad JSON") }

    private fun fail(message: String): Nothing = throw LicenseTokenException(message)

    // A string claim, or null when it is absent or not a string.
    private fun claimText(body: JsonObject, name: String): String? =
        (body[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * The claim has to be a JSON number that fits in a long; a quoted number or a fraction counts
     * as missing.
     */
    private fun claimSeconds(body: JsonObject, name: String): Instant =
        Instant.ofEpochSecond(
            (body[name] as? JsonPrimitive)?.longOrNull ?: fail("missing $name"),
        )
}
