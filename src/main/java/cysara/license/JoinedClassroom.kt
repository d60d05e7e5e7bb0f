package cysara.license

/** What a join-code redemption returns: the classroom the account joined. */
data class JoinedClassroom(
    val alreadyMember: Boolean,
    val name: String,
    val organization: String?,
)
