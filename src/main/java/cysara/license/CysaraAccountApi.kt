/*
 * Sends redeem, classroom-listing and join requests through ClubApi and maps each JSON reply onto
 * a result value, using empty strings or null where names and organizations are absent.
 */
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
        // alreadyRedeemed is true only when the field's text is exactly "true"; products keeps
        // only primitive array entries, and classroom is the nested object's name or null.
        return Redeemed(
            alreadyRedeemed = o.text("already_redeemed") == "true",
            organization = o.text("organization").orEmpty(),
            products = o.list("products").mapNotNull { (it as? JsonPrimitive)?.content },
            startsAt = o.text("starts_at"),
            endsAt = o.text("ends_at"),
            classroom = o.obj("classroom")?.text("name"),
        )
    }

    fun classrooms(api: ClubApi): List<Classroom> {
        val o = api.get("classrooms")
        // Entries that are not JSON objects are dropped instead of failing the whole list.
        return o.list("classrooms").mapNotNull { el ->
            val c = el as? JsonObject ?: return@mapNotNull null
            Classroom(id = c.text("id").orEmpty(), name = c.text("name").orEmpty(), organization = c.text("organization"))
        }
    }

    fun join(api: ClubApi, joinCode: String): JoinedClassroom {
        val o = api.post("classrooms/join", buildJsonObject { put("join_code", joinCode.trim()) })
        // A missing classroom object becomes an empty one, so name falls back to empty and
        // organization to null.
        val c = o.obj("classroom") ?: JsonObject(emptyMap())
        return JoinedClassroom(
            alreadyMember = o.text("already_member") == "true",
            name = c.text("name").orEmpty(),
            organization = c.text("organization"),
        )
    }
}
