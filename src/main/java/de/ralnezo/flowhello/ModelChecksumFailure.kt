/*
 * Thrown by ModelFilePublisher.copy when the streamed bytes do not match the expected SHA-256.
 */
package de.ralnezo.flowhello

import java.io.IOException

class ModelChecksumFailure : IOException()
