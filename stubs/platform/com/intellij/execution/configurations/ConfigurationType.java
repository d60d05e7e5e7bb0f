// Stand-in for the IntelliJ Platform: a kind of run configuration (registered as configurationType), with
// the factories that make its configurations.
package com.intellij.execution.configurations;

import javax.swing.Icon;

public interface ConfigurationType {
    String getId();

    String getDisplayName();

    String getConfigurationTypeDescription();

    Icon getIcon();

    ConfigurationFactory[] getConfigurationFactories();
}
