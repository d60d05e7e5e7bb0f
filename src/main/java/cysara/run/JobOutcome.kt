package cysara.run

import java.nio.file.Path

/** What a job produced. */
data class JobOutcome(val vcd: Path? = null)
