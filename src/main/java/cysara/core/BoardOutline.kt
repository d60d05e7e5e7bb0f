/*
 * Holds a labelled rectangle's position and size, serializable with kotlinx.serialization.
 */
package cysara.core

import kotlinx.serialization.Serializable

@Serializable
data class BoardOutline(val label: String, val x: Double, val y: Double, val w: Double, val h: Double)
