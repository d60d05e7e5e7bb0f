package cysara.agent

import kotlin.comparisons.compareValues

/** Mode options first, then the rest. */
internal class ConfigOptionComparator : Comparator<ConfigOption> {
    /**
     * Ties compare equal, so a stable sort keeps the original order within each group.
     */
    override fun compare(a: ConfigOption, b: ConfigOption) =
        compareValues(if (a.isMode) 0 else 1, if (b.isMode) 0 else 1)
}
