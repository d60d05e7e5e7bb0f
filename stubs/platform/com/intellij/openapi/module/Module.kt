// Stand-in for the IntelliJ Platform: a module of a project. The stand-in's projects have no modules.
package com.intellij.openapi.module

interface Module
