/*
 * Calls two lab endpoints on a ClubApi. Activation trades a code for a lab token and a seat token,
 * and license later trades that lab token for a fresh seat token. Both send the machine id and
 * read the computer block through one helper.
 */
package cysara.license

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The lab endpoints of the club API.
 */
object CysaraLabApi {
    /**
     * Exchanges a lab code for a lab token and a seat token.
     */
    fun activate(api: ClubApi, code: String, machineId: String, name: String?): LabActivation {
        val response = api.post("lab/activate", buildJsonObject {
            put("code", code)
            put("machine_id", machineId)
            // A null or blank name is left out of the request.
            name?.takeIf { it.isNotBlank() }?.let { put("name", it) }
        })

        // A missing token throws IOException rather than yielding a partial result.
        return LabActivation(
            labToken = response.text("lab_token") ?: throw IOException("no lab_token"),
            token = response.text("token") ?: throw IOException("no token"),
            computer = response.computer(),
        )
    }

    /** Trades the lab token for a fresh seat token. */
    fun license(api: ClubApi, labToken: String, machineId: String): Pair<String, LabComputer> {
        val response = api.post("lab/license", buildJsonObject {
            put("lab_token", labToken)
            put("machine_id", machineId)
        })

        return (response.text("token") ?: throw IOException("no token")) to response.computer()
    }

    private fun JsonObject.computer(): LabComputer {
        // A missing computer object reads as empty, so id becomes "" and the other fields null.
        val computer = obj("computer") ?: JsonObject(emptyMap())

        return LabComputer(
            id = computer.text("id") ?: "",
            name = computer.text("name"),
            organization = computer.text("organization"),
            poolEndsAt = computer.text("pool_ends_at"),
        )
    }
}
