// Stand-in for the IntelliJ Platform (MCP server plug-in): turns a toolset's @McpTool methods into tools,
// with an input schema made from their parameters, and calls them.
package com.intellij.mcpserver.impl

import com.intellij.mcpserver.McpCallContext
import com.intellij.mcpserver.McpToolFailure
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.annotations.McpToolHintValue
import com.intellij.mcpserver.annotations.McpToolHints
import com.intellij.openapi.project.Project
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberFunctions
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.serializer

object McpTools {
    private val json = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = true }

    class Tool(val name: String, val description: String, private val toolset: McpToolset, private val function: KFunction<*>) {
        private val parameters = function.parameters.filter { it.kind == KParameter.Kind.VALUE }

        /** The tools/list entry: name, description, input schema and hints. */
        fun describe(): JsonObject = buildJsonObject {
            put("name", name)
            put("description", description)
            putJsonObject("inputSchema") {
                put("type", "object")
                putJsonObject("properties") {
                    for (p in parameters) put(p.name!!, schema(p.type, p.findAnnotation<McpDescription>()?.description))
                }
                putJsonArray("required") { parameters.filter { !it.isOptional && !it.type.isMarkedNullable }.forEach { add(JsonPrimitive(it.name)) } }
            }
            function.findAnnotation<McpToolHints>()?.let { hints ->
                putJsonObject("annotations") {
                    fun hint(key: String, value: McpToolHintValue) { if (value != McpToolHintValue.UNSET) put(key, value == McpToolHintValue.TRUE) }
                    hint("readOnlyHint", hints.readOnlyHint)
                    hint("destructiveHint", hints.destructiveHint)
                    hint("openWorldHint", hints.openWorldHint)
                }
            }
        }

        /** Runs the tool for [project]; a tool failure or an exception gives an error result. */
        fun call(project: Project, arguments: JsonObject, activity: (String) -> Unit): JsonObject = try {
            val args = HashMap<KParameter, Any?>()
            args[function.parameters.first()] = toolset
            for (p in parameters) {
                val given = arguments[p.name]
                when {
                    given != null -> args[p] = json.decodeFromJsonElement(serializer(p.type), given)
                    p.isOptional -> {}
                    p.type.isMarkedNullable -> args[p] = null
                    else -> throw McpToolFailure("Missing argument: ${p.name}")
                }
            }
            val value = runBlocking(McpCallContext(project, activity)) { function.callSuspendBy(args) }
            val text = when (value) {
                null, Unit -> ""
                is String -> value
                else -> json.encodeToJsonElement(serializer(function.returnType), value).toString()
            }
            buildJsonObject {
                putJsonArray("content") { add(buildJsonObject { put("type", "text"); put("text", text) }) }
                if (value != null && value !is String && value != Unit) put("structuredContent", Json.parseToJsonElement(text))
                put("isError", false)
            }
        } catch (e: Throwable) {
            val cause = (e as? InvocationTargetException)?.targetException ?: e
            failure(if (cause is McpToolFailure) cause.message.orEmpty() else cause.message ?: cause.toString())
        }
    }

    fun failure(message: String): JsonObject = buildJsonObject {
        putJsonArray("content") { add(buildJsonObject { put("type", "text"); put("text", message) }) }
        put("isError", true)
    }

    /** The @McpTool methods of [toolsets], by name. */
    fun collect(toolsets: List<McpToolset>): List<Tool> = toolsets.flatMap { toolset ->
        toolset::class.memberFunctions.mapNotNull { f ->
            val tool = f.findAnnotation<McpTool>() ?: return@mapNotNull null
            val description = f.findAnnotation<McpDescription>()?.description?.trimMargin()?.trim().orEmpty()
            Tool(tool.name.ifEmpty { f.name }, description, toolset, f)
        }
    }.sortedBy { it.name }

    private fun schema(type: KType, description: String?): JsonObject = buildJsonObject {
        when (val c = type.classifier as? KClass<*>) {
            String::class -> put("type", "string")
            Int::class, Long::class, Short::class -> put("type", "integer")
            Double::class, Float::class -> put("type", "number")
            Boolean::class -> put("type", "boolean")
            List::class, Set::class -> {
                put("type", "array")
                type.arguments.firstOrNull()?.type?.let { put("items", schema(it, null)) }
            }
            else -> put("type", if (c == null) "string" else "object")
        }
        description?.let { put("description", it) }
    }
}
