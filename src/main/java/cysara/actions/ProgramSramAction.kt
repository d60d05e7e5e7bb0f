/*
 * Gives the shared JobAction behaviour the CysaraJob.PROGRAM_SRAM job.
 */
package cysara.actions

import cysara.run.CysaraJob

class ProgramSramAction : JobAction(CysaraJob.PROGRAM_SRAM)
