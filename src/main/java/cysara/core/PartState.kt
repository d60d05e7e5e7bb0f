/*
 * Three states: installed, missing or outdated.
 */
package cysara.core

enum class PartState { INSTALLED, MISSING, OUTDATED }
