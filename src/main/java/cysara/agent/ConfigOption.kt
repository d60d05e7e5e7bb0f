/*
 * Turns an agent's session JSON into a flat list of options, keeping only select and boolean
 * types. parseAll prefers the configOptions array and runs each entry through parse. Only when
 * none of them parse does it build up to two synthetic select options from the modes and models
 * objects, tagged with the reserved ids. Grouped choices are flattened, and each keeps its group's
 * name.
 */
package cysara.agent

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A single configurable option advertised by the agent — model, mode, etc.
 */
data class ConfigOption(
    val id: String,
    val name: String,
    val description: String,
    val category: String,        // e.g. "model" | "mode" | free-form
    val type: String,            // "select" | "boolean"
    val currentValue: String,    // current value id
    val choices: List<ConfigChoice> = emptyList(),
) {
    /** Is this the mode selector? Treated as "mode" by category OR by our legacy id tag. */
    val isMode: Boolean get() = category == "mode" || id == LEGACY_MODE
    /**
     * True only for the two synthetic options built by parseAll's fallback, unlike isMode, which
     * also matches any parsed option whose category is "mode".
     */
    val isLegacy: Boolean get() = id == LEGACY_MODE || id == LEGACY_MODEL

    companion object {
        const val LEGACY_MODE = "\u0000mode"
        const val LEGACY_MODEL = "\u0000model"

        /** Parse one configOption entry; returns null for unsupported option types. */
        fun parse(o: JsonObject): ConfigOption? {
            val type = o.string("type")
            // Any other type, including a missing one, drops the whole entry instead of failing
            // the parse.
            if (type != "select" && type != "boolean") return null
            return ConfigOption(
                id = o.string("id"),
                name = o.string("name"),
                description = o.string("description"),
                category = o.string("category"),
                type = type,
                currentValue = (o["currentValue"] as? JsonPrimitive)?.contentOrNull ?: "",
                choices = o.array("options").flatMap { obj ->
                    if (obj.containsKey("group")) {
                        // An entry with a group key is a group header, so its own value is never
                        // read. Its name labels every nested choice; a group "Fast" with two
                        // options yields two choices tagged "Fast".
                        val groupName = obj.string("name")
                        obj.array("options").map { cc ->
                            ConfigChoice(cc.string("value"), cc.string("name"), cc.string("description"), groupName)
                        }
                    } else {
                        listOf(ConfigChoice(obj.string("value"), obj.string("name"), obj.string("description")))
                    }
                },
            )
        }

        /** Parse all configOptions from a session object. */
        fun parseAll(session: JsonObject): List<ConfigOption> {
            val options = session.array("configOptions")
                .mapNotNull { parse(it) }
            // The fallback runs whenever nothing parsed, so an array holding only unsupported
            // types, such as one "text" option, still falls back.
            if (options.isNotEmpty()) return options

            // Fallback for legacy agents that use `modes` + `models` instead.
            val legacy = mutableListOf<ConfigOption>()
            session.obj("modes")?.let { modes ->
                val choices = modes.array("availableModes").map { m ->
                    ConfigChoice(m.string("id"), m.string("name"), m.string("description"))
                }
                // A modes object with no available modes adds nothing.
                if (choices.isNotEmpty()) {
                    legacy += ConfigOption(
                        LEGACY_MODE, "Mode", "", "mode", "select", modes.string("currentModeId"), choices,
                    )
                }
            }
            session.obj("models")?.let { models ->
                val choices = models.array("availableModels").map { m ->
                    ConfigChoice(m.string("modelId"), m.string("name"), m.string("description"))
                }
                if (choices.isNotEmpty()) {
                    legacy += ConfigOption(
                        LEGACY_MODEL, "Model", "", "model", "select", models.string("currentModelId"), choices,
                    )
                }
            }
            // Mode comes before model; the list is empty when neither object yields choices.
            return legacy
        }
    }
}
