package cysara.actions

import cysara.run.CysaraJob

/** Runs the lint job. */
class LintAction : JobAction(CysaraJob.LINT)
