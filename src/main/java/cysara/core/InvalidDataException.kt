package cysara.core

import java.io.IOException

/** Thrown when saved data cannot be parsed. */
class InvalidDataException(message: String) : IOException(message)
