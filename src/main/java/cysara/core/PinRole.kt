package cysara.core

/** ピンの役割バインド(部品+役割名)。 */
data class PinRole(val component: LayoutComponent, val role: String)
