package cysara.agent

import kotlinx.serialization.json.JsonObject

/**
 * Implement this interface to act as an ACP *client* — i.e. a host that wraps an
 * agent and provides filesystem access, permission prompts, UI sinks, and
 * handles agent-initiated requests for user input.
 */
public interface AcpClientHandler {
    /** Called for every `session/update` notification from the agent. */
    public fun update(sessionId: String, update: JsonObject)

    /**
     * Called when the agent asks for permission to run a tool call.
     * Return the selected `optionId`, or `null` for a `cancelled` outcome.
     */
    public fun requestPermission(toolCall: JsonObject, options: List<PermissionOption>, cancellation: AcpCancellation): String?

    /** Called when the agent asks to read a text file. */
    public fun readTextFile(path: String, line: Int?, limit: Int?): String

    /** Called when the agent asks to write a text file. */
    public fun writeTextFile(path: String, content: String)

    /**
     * Called when the agent sends an `elicitation/create` request asking the
     * user for structured input.
     *
     * [request] is the raw incoming JSON-RPC `params` object, containing a
     * `"mode"` field that is one of:
     *  - `"form"`: the user should fill in a form whose schema the agent
     *     provides (`params.requestedSchema`). Return `{"action":"accept","content":{…}}`
     *     to submit, `{"action":"decline"}` to decline, `{"action":"cancel"}`
     *     to cancel.
     *  - `"url"`: the user should open a URL to complete the interaction out of band.
     *     Return `{"action":"accept"}` once the URL has been presented to the
     *     user, `{"action":"decline"}` to decline, or `{"action":"cancel"}` to
     *     cancel.
     */
    public fun elicit(request: JsonObject, cancellation: AcpCancellation): JsonObject

    /** Optional: called when the agent reports an `elicitation/complete` notification. */
    public fun elicitationComplete(elicitationId: String) { }

    /** Called when the underlying connection closes or errors. */
    public fun closed(error: String?) { }
}
