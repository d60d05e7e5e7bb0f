/*
 * Pairs a signal name with a pin and a line number.
 */
package cysara.core

data class PinAssignment(val signal: String, val pin: String, val line: Int)
