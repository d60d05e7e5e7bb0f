package cysara.account

/**
 * Who is signed in.
 */
data class Profile(
  /** The club's user id. */
  val clubId: String,
  val name: String,
  val email: String,
) {
  /** What to show in the UI, falling back to whatever identifies this person. */
  val display: String get() = name.ifBlank { clubId.ifBlank { email } }

  /** Name and club id together, for the places that need to tell you who is who. */
  val label: String get() = if (name.isBlank() || clubId.isBlank()) display else "$name ($clubId)"
}
