package cysara.agent

import kotlinx.serialization.json.JsonObject

/** A command the agent advertises in `availableCommands`. */
data class AvailableCommand(
    val name: String,
    val description: String,
    /** Hint shown when the command takes input; empty when it takes none. */
    val hint: String,
) {
    companion object {
        /** Elements of `availableCommands` that are not objects are skipped. */
        fun parseAll(update: JsonObject): List<AvailableCommand> =
            update.array("availableCommands").map { o ->
                AvailableCommand(
                    name = o.string("name"),
                    description = o.string("description"),
                    hint = o.obj("input")?.string("hint").orEmpty(),
                )
            }
    }
}
