/*
 * A message-less IOException subtype that callers can recognise by its type.
 */
package de.ralnezo.flowhello

import java.io.IOException

class ModelCancelled : IOException()
