// Stand-in for the IntelliJ Platform: makes the configurations of one configuration type; RunManager asks it
// for a template configuration and names it.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class ConfigurationFactory {
    private final ConfigurationType type;

    protected ConfigurationFactory(ConfigurationType type) {
        this.type = type;
    }

    public ConfigurationType getType() {
        return type;
    }

    public String getId() {
        return getName();
    }

    public String getName() {
        return type.getDisplayName();
    }

    public abstract RunConfiguration createTemplateConfiguration(Project project);

    /** The class of the configurations' options; RunConfigurationBase creates one instance of it. */
    public Class<? extends RunConfigurationOptions> getOptionsClass() {
        return null;
    }
}
