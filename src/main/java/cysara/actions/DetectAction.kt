package cysara.actions

import cysara.run.CysaraJob

/** Runs the detect job. */
class DetectAction : JobAction(CysaraJob.DETECT)
