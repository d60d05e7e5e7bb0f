/*
 * Gives the shared JobAction behaviour the CysaraJob.SIMULATE job.
 */
package cysara.actions

import cysara.run.CysaraJob

class SimulateAction : JobAction(CysaraJob.SIMULATE)
