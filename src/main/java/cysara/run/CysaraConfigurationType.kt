package cysara.run

import com.intellij.execution.ProgramRunnerUtil
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationTypeBase
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import java.nio.file.Path
import cysara.CysaraBundle
import cysara.lang.CysaraIcons

/** CYSARA shows under Run → Edit Configurations. */
class CysaraConfigurationType : ConfigurationTypeBase(
    ID,
    "CYSARA",
    CysaraBundle.message("run.type.description"),
    NotNullLazyValue.createValue { CysaraIcons.Fpga },
) {
    // PROGRAM_FILE and INSTALL_USB_DRIVER get no factory, so they never appear under Edit
    // Configurations.
    init {
        listOf(
            CysaraJob.LINT,
            CysaraJob.SIMULATE,
            CysaraJob.BUILD,
            CysaraJob.DETECT,
            CysaraJob.PROGRAM_SRAM,
            CysaraJob.PROGRAM_FLASH,
        ).forEach { addFactory(CysaraConfigurationFactory(this, it)) }
    }

    companion object {
        const val ID = "CysaraJob"

        fun getInstance(): CysaraConfigurationType =
            ConfigurationTypeUtil.findConfigurationType(CysaraConfigurationType::class.java)

        /**
         * Runs a job through the run/debug framework.
         *
         * [bitstream] is only used for PROGRAM_FILE.
         */
        fun run(project: Project, job: CysaraJob, bitstream: Path? = null) {
            val type = getInstance()
            val manager = RunManager.getInstance(project)
            // PROGRAM_FILE and INSTALL_USB_DRIVER have no factory of their own, so they borrow
            // PROGRAM_SRAM's and override the job in the options.
            val settings = if (job.borrowsFactory) {
                // A throwaway configuration — it exists only for the moment it
                // runs, and it is not saved to the project
                manager.createConfiguration(
                    job.title,
                    type.configurationFactories.first { (it as CysaraConfigurationFactory).job == CysaraJob.PROGRAM_SRAM },
                ).also {
                    it.isTemporary = true
                    (it.configuration as CysaraRunConfiguration).apply {
                        options.job = job.name
                        // With a null bitstream this stores the string "null", so callers must
                        // pass a path for PROGRAM_FILE.
                        options.bitstream = bitstream.toString()
                    }
                }
            } else {
                // Reuses the first saved configuration for this job, so repeated runs do not pile
                // up duplicate entries.
                val existing = manager.getConfigurationSettingsList(type)
                    .firstOrNull { (it.configuration as CysaraRunConfiguration).job == job }
                existing ?: manager.createConfiguration(
                    job.title,
                    type.configurationFactories.first { (it as CysaraConfigurationFactory).job == job },
                ).also(manager::addConfiguration)
            }

            // A temporary configuration must not become the user's selection
            if (!job.borrowsFactory) manager.selectedConfiguration = settings
            // Runs through the default Run executor, so the job goes through the normal run/debug
            // framework.
            ProgramRunnerUtil.executeConfiguration(settings, DefaultRunExecutor.getRunExecutorInstance())
        }
    }
}
