package cysara.ep4ce6

/** One electrical interconnect switch model with rise and fall parameters. */
class SwitchModel(
    val index: Int,
    val type: Int,
    val coffRise: Double,
    val cparaRise: Double,
    val cpadRise: Double,
    val coffFall: Double,
    val rpass1Fall: Double,
    val cparaFall: Double,
    val rpass2Fall: Double,
    val cpadFall: Double,
    val correlationRiseCorFactor: Double,
    val correlationFallCorFactor: Double,
)
