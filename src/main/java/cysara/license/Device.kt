/*
 * Value type holding a device's id, name and platform, plus a lastSeen string that may be null.
 */
package cysara.license

data class Device(val id: String, val name: String, val platform: String, val lastSeen: String?)
