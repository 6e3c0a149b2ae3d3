package cz.ralvarex.skeldal.install

import java.io.IOException

/** Failure while importing game files. */
class ImportException(message: String, cause: Throwable? = null) : IOException(message, cause)
