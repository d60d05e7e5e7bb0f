/*
 * Describes one hardware board as an immutable data class where every field has a default, so
 * constructing it with no arguments yields a complete board.
 */
package cysara.core

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx decoding accepts input that omits any field and
 * fills in the default value.
 */
@Serializable
data class BoardDefinition(
    val id: String = "tangnano4k",
    val name: String = "KNOW N2121 FPGA · GW1NSR-4C",
    val backend: String = "gowin",
    val device: String = "GW1NSR-LV4CQN48PC7/I6",
    val family: String = "GW1NS-4",
    val programmerBoard: String = "tangnano4k",
    val programmerCable: String = "",
    val clockMhz: Double = 27.0,
    val status: String = "available",
    val notes: String = "需於目標主機驗證 USB 與開發板。",
)
