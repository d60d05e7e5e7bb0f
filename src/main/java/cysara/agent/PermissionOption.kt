package cysara.agent

/** One choice offered in a permission request. */
data class PermissionOption(val optionId: String, val name: String, val kind: String)
