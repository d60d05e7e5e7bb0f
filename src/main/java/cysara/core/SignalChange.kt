package cysara.core

// One transition: when it happened, and the value it became.
data class SignalChange(val time: Long, val value: String)
