/*
 * An object read by PdbReader: a class name plus the fields its body callback fills.
 */
package cysara.ep4ce6

class PdbObj(val cls: String) : LinkedHashMap<String, Any?>()
