/*
 * An IOException subtype carrying only a message, so catch clauses can tell it apart.
 */
package cysara.core

import java.io.IOException

class TimeoutException(message: String) : IOException(message)
