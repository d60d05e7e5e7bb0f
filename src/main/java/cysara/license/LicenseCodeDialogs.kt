package cysara.license

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBTextField
import cysara.CysaraBundle

/** The error text to show for a seat-management call: the Club's own
 *  wording for [ClubApiException], otherwise the generic failed message. */
internal fun clubFailure(e: Throwable): String =
    if (e is ClubApiException) e.message.orEmpty()
    else CysaraBundle.message("license.devices.failed", e.message ?: e.javaClass.simpleName)

/**
 * Validate a pasted code against the kind of credential a dialog requires:
 * null when the field is empty or holds the right kind of code, otherwise
 * an error pinned to [field] — for an unparsable code or a code of the
 * other kind.
 */
internal fun validateCode(field: JBTextField, kind: CysaraCode.Kind): ValidationInfo? {
    // Surrounding whitespace from pasting is ignored before parsing.
    val code = field.text.trim()
    // An empty field is left to the dialog's own required-field handling, not flagged here.
    if (code.isEmpty()) return null
    val parsed = CysaraCode.parse(code) ?: return ValidationInfo(
        CysaraBundle.message("license.code.invalid"),
        field,
    )
    // The message names the kind actually pasted: a seat dialog given a lab code reports "lab",
    // and the reverse reports "seat".
    if (parsed.kind != kind) return ValidationInfo(
        CysaraBundle.message(
            if (kind == CysaraCode.Kind.SEAT) "license.code.lab"
            else "license.code.seat",
        ),
        field,
    )
    return null
}
