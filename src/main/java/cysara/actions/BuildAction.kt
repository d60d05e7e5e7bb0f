package cysara.actions

import cysara.run.CysaraJob

/** Runs the build job. */
class BuildAction : JobAction(CysaraJob.BUILD)
