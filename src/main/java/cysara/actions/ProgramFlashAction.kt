/*
 * Gives the shared JobAction behaviour the CysaraJob.PROGRAM_FLASH job.
 */
package cysara.actions

import cysara.run.CysaraJob

class ProgramFlashAction : JobAction(CysaraJob.PROGRAM_FLASH)
