// Stand-in for the IntelliJ Platform: shortcuts that look a service up.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

/** The application service of type [T]. */
inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

/** The service of type [T] of this project (or application). */
inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
