package cysara.license

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Account-service calls for a code a user redeems: `redeem` credits their account, and
 * `classrooms/join` enrols them in a classroom.
 */
object CysaraAccountApi {

    fun redeem(api: ClubApi, code: String): Redeemed {
        val o = api.post("redeem", buildJsonObject { put("code", code) })
        // already_redeemed is true only when its text is exactly "true"; anything else reads as
        // false.
        return Redeemed(
            alreadyRedeemed = text(o, "already_redeemed") == "true",
            organization = text(o, "organization").orEmpty(),
            products = list(o, "products").mapNotNull { (it as? JsonPrimitive)?.content },
            startsAt = text(o, "starts_at"),
            endsAt = text(o, "ends_at"),
            classroom = obj(o, "classroom")?.let { text(it, "name") },
        )
    }

    fun classrooms(api: ClubApi): List<Classroom> {
        val o = api.get("classrooms")
        // Entries that are not objects are skipped, and a missing id or name becomes an empty
        // string.
        return list(o, "classrooms").mapNotNull { el ->
            val c = el as? JsonObject ?: return@mapNotNull null
            Classroom(id = text(c, "id").orEmpty(), name = text(c, "name").orEmpty(), organization = text(c, "organization"))
        }
    }

    fun join(api: ClubApi, joinCode: String): JoinedClassroom {
        // The join code is trimmed before sending, while redeem sends its code as given.
        val o = api.post("classrooms/join", buildJsonObject { put("join_code", joinCode.trim()) })
        // A response without a classroom gives an empty name and a null organization.
        val c = obj(o, "classroom") ?: JsonObject(emptyMap())
        return JoinedClassroom(
            alreadyMember = text(o, "already_member") == "true",
            classroom = text(c, "name").orEmpty(),
            organization = text(c, "organization"),
        )
    }
}
