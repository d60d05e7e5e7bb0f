package cysara.license

/** A license token could not be read. */
class LicenseTokenException(message: String) : Exception(message)
