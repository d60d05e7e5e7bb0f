// Stand-in for the IntelliJ Platform: a run configuration with a project, a factory, a name and the options
// object of the factory's options class.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class RunConfigurationBase<T> implements RunConfiguration {
    private final Project project;
    private final ConfigurationFactory factory;
    private String name;
    /**
     * These options are held only in memory: nothing here reads or writes them, unlike the
     * platform, which saves them with the configuration.
     */
    private final RunConfigurationOptions options;

    protected RunConfigurationBase(Project project, ConfigurationFactory factory, String name) {
        this.project = project;
        this.factory = factory;
        this.name = name;
        Class<? extends RunConfigurationOptions> type = factory.getOptionsClass();
        try {
            options = type == null ? new RunConfigurationOptions() : type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the options " + type, e);
        }
    }

    protected RunConfigurationOptions getOptions() {
        return options;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public ConfigurationFactory getFactory() {
        return factory;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void checkConfiguration() throws RuntimeConfigurationException {
    }
}
