package cysara.course

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import cysara.account.CysaraAccount
import cysara.license.LicenseService

/**
 * Identity watermark drawn over the assignment statement: the signed-in
 * account and the activated lab, plus the local time.
 */
object Watermark {

    private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /**
     * The watermark lines, top-to-bottom. Either the account or the lab line may
     * be absent; the time line is always last.
     */
    fun lines(now: LocalDateTime = LocalDateTime.now()): List<String> {
        // A profile whose label equals its email shows once; both blank yields an empty string,
        // dropped below.
        val account = CysaraAccount.instance.profile?.let { p ->
            listOf(p.label, p.email).filter { it.isNotBlank() }.distinct().joinToString(" · ")
        }
        val license = LicenseService.instance
        // Without lab claims the organization alone is never shown, even if set.
        val lab = license.labClaims?.let { c ->
            listOfNotNull(license.labOrganization, c.name)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
        }
        // Blank lines are removed, so the result always has at least the time line.
        return listOfNotNull(account, lab).filter { it.isNotBlank() } + TIME.format(now)
    }
}
