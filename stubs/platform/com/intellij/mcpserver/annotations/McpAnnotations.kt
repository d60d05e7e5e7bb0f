// Stand-in for the IntelliJ Platform (MCP server plug-in): the annotations that turn a toolset's methods
// into MCP tools.
package com.intellij.mcpserver.annotations

/** Marks a toolset method as a tool; [name] is the tool's name (the method's name when empty). */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class McpTool(val name: String = "")

/** What the agent reads about a tool or one of its parameters. */
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class McpDescription(val description: String)

/** A hint's value; UNSET leaves the hint out of the tool's annotations. */
enum class McpToolHintValue { TRUE, FALSE, UNSET }

/** The MCP tool annotations (readOnlyHint, destructiveHint, openWorldHint) sent with the tool list. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class McpToolHints(
    val readOnlyHint: McpToolHintValue = McpToolHintValue.UNSET,
    val destructiveHint: McpToolHintValue = McpToolHintValue.UNSET,
    val openWorldHint: McpToolHintValue = McpToolHintValue.UNSET,
)
