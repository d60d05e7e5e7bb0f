// Stand-in for the IntelliJ Platform: a named, stored way to run something in a project.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

public interface RunConfiguration {
    ConfigurationFactory getFactory();

    Project getProject();

    String getName();

    void setName(String name);

    SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

    /** Throws RuntimeConfigurationError when the configuration cannot run. */
    void checkConfiguration() throws RuntimeConfigurationException;

    /** The state to run, or null to cancel the run without an error. */
    RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException;
}
