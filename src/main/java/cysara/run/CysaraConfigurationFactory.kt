package cysara.run

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.openapi.project.Project

class CysaraConfigurationFactory(type: ConfigurationType, val job: CysaraJob) :
    ConfigurationFactory(type) {

    /**
     * The id is derived from the enum name, for example "CysaraLINT", so renaming a job constant
     * changes the stored id.
     */
    override fun getId(): String = "Cysara${job.name}"

    override fun getName(): String = job.title

    override fun createTemplateConfiguration(project: Project): CysaraRunConfiguration =
        CysaraRunConfiguration(project, this, job.title).also {
            // Records the job name in the options so the template knows which job it runs.
            it.options.job = it.job.name
        }

    override fun getOptionsClass() = CysaraRunOptions::class.java
}
