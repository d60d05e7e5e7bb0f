package cysara.agent

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.ListSelectionModel
import kotlin.math.min
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import cysara.CysaraBundle

/**
 * Renders an agent elicitation request (an MCP form, `requestedSchema`) as a modal form and builds
 * the `content` to send back. Schema support is a subset: flat object schemas of string (plain or
 * `enum`), number/integer, boolean, and arrays of strings. Properties of any other type are left
 * out of the form.
 */
class ElicitationDialog(
  project: Project,
  kind: AgentKind,
  private val message: String,
  private val schema: JsonObject,
) : DialogWrapper(project, /* canBeParent = */ true) {

  private val fields = mutableListOf<Field>()

  /** True once the user pushed Decline rather than Cancel — both close without an accept. */
  var declined = false
    private set

  init {
    title = schema.string("title").ifEmpty { CysaraBundle.message("agent.elicit.title", kind) }
    setOKButtonText(CysaraBundle.message("agent.elicit.accept"))
    setCancelButtonText(CysaraBundle.message("agent.elicit.cancel"))
    // Must run after title and button texts are set, since init builds the dialog's panels and
    // actions.
    init()
  }

  override fun createLeftSideActions(): Array<Action> = arrayOf(
    object : DialogWrapperAction(CysaraBundle.message("agent.elicit.decline")) {
      override fun doAction(e: ActionEvent?) {
        // Set before close so callers see declined alongside the cancel exit code and can tell it
        // apart from a plain Cancel.
        declined = true
        close(CANCEL_EXIT_CODE)
      }
    },
  )

  override fun createCenterPanel(): JComponent {
    val form = FormBuilder.createFormBuilder()
      .addComponent(wrapping(message))
    val required = (schema["required"] as? JsonArray).orEmpty()
      .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet()
    // A missing properties object renders only the message; entries that are not objects or have
    // unsupported types are skipped.
    for ((name, spec) in schema.obj("properties") ?: JsonObject(emptyMap())) {
      val prop = spec as? JsonObject ?: continue
      val field = field(name, prop, required = name in required) ?: continue
      fields += field
      // Falls back to the property key when there is no title; required fields get a trailing
      // asterisk.
      val label = (prop.string("title").ifEmpty { name }) + (if (field.required) " *" else "")
      // Booleans read better as a checkbox with the label on the control itself.
      if (field.component is JBCheckBox) {
        field.component.text = label
        form.addComponent(field.component)
      } else {
        form.addLabeledComponent(label, field.component, true)
      }
      prop.string("description").takeIf { it.isNotEmpty() }?.let {
        form.addComponent(JBLabel(it).apply {
          foreground = UIUtil.getContextHelpForeground()
          setAllowAutoWrapping(true)
        })
      }
    }
    // Fixes only the width at 460 scaled units and keeps the computed height, so long labels wrap
    // instead of widening the dialog.
    return form.panel.apply { preferredSize = JBUI.size(460, preferredSize.height) }
  }

  /** One input row: how to seed a component from the schema, and how to read its value back. */
  private fun field(name: String, prop: JsonObject, required: Boolean): Field? {
    val type = prop.string("type")
    when (type) {
      "boolean" -> {
        val cb = JBCheckBox("", (prop["default"] as? JsonPrimitive)?.booleanOrNull ?: false)
        return Field(name, type, required, cb) { JsonPrimitive(cb.isSelected) }
      }
      // MCP multi-select elicitation: `{type:"array", items:{enum|anyOf}}` → a multi-select list,
      // submitted as an array of the selected values.
      "array" -> {
        // An array without an items object or without choices cannot be rendered, so the property
        // is dropped from the form.
        val items = prop.obj("items") ?: return null
        val options = fieldChoices(items) ?: return null
        val list = JBList(options.map { it.second }).apply {
          selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
          // Caps the visible height at six rows; fewer options shrink the list, and zero options
          // give a zero-row list.
          visibleRowCount = min(6, options.size)
        }
        return Field(name, type, required, JBScrollPane(list)) {
          JsonArray(list.selectedIndices.map { JsonPrimitive(options[it].first) })
        }
      }
      "string" -> {
        // Enum (single) or oneOf/anyOf-of-const → combo; else free text.
        fieldChoices(prop)?.let { options ->
          val combo = ComboBox(options.map { it.second }.toTypedArray())
          val defaultValue = prop.string("default")
          // A default that matches no option leaves the combo on its own initial selection instead
          // of failing.
          options.indexOfFirst { it.first == defaultValue }.takeIf { it >= 0 }?.let { combo.selectedIndex = it }
          // getOrNull guards a selectedIndex of -1 (nothing chosen), which reads as null rather
          // than throwing.
          return Field(name, type, required, combo) { options.getOrNull(combo.selectedIndex)?.let { JsonPrimitive(it.first) } }
        }
        val text = JBTextField(prop.string("default"))
        return Field(name, type, required, text) { text.text.takeIf { it.isNotEmpty() }?.let { JsonPrimitive(it) } }
      }
      "number", "integer" -> {}
      else -> return null
    }
    // number / integer → one text field, parsed by declared type.
    val text = JBTextField((prop["default"] as? JsonPrimitive)?.contentOrNull.orEmpty())
    return Field(name, type, required, text) {
      val raw = text.text.trim()
      if (raw.isEmpty()) null
      else if (type == "integer") raw.toLongOrNull()?.let { JsonPrimitive(it) }
      else raw.toDoubleOrNull()?.let { JsonPrimitive(it) }
    }
  }

  /**
   * The `(value, label)` choices a field offers — its flat `enum`, else the `oneOf`/`anyOf` of
   * `{const, title}` entries, else null when it has none of these. Shared by the single-select
   * string (combo) and the multi-select `array`, so the two derive their options identically.
   */
  private fun fieldChoices(prop: JsonObject): List<Pair<String, String>>? {
    (prop["enum"] as? JsonArray)?.let { values ->
      return values.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.map { it to it }
    }
    // oneOf takes precedence; anyOf is consulted only when oneOf is absent or not an array.
    val variants = (prop["oneOf"] as? JsonArray ?: prop["anyOf"] as? JsonArray) ?: return null
    return variants.filterIsInstance<JsonObject>()
      .map { it.string("const") to it.string("title").ifEmpty { it.string("const") } }
  }

  override fun doValidate(): ValidationInfo? {
    for (f in fields) {
      val value = f.read()
      // An empty multi-select array counts as missing, so a required array field needs at least
      // one selected value.
      if (f.required && (value == null || (value is JsonArray && value.isEmpty()))) {
        return ValidationInfo(CysaraBundle.message("agent.elicit.required"), f.component)
      }
      // Only text fields reach here with null from non-blank input, and only when number or
      // integer parsing fails; a plain string field returns its text whenever it is non-empty, so
      // this branch reports an unparseable number.
      if (value == null && f.component is JBTextField && f.component.text.isNotBlank()) {
        return ValidationInfo(CysaraBundle.message("agent.elicit.number"), f.component)
      }
    }
    return null
  }

  /** The `content` object to send with an accept — one entry per non-empty field. */
  fun content(): JsonObject = JsonObject(
    fields.mapNotNull { f -> f.read()?.let { f.key to it } }.toMap(),
  )

  private class Field(
    val key: String,
    val type: String,
    val required: Boolean,
    val component: JComponent,
    val read: () -> JsonElement?,
  )
}
