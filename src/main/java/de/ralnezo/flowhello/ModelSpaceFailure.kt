/*
 * work() in ModelSetupActivity catches this and shows the storage space error.
 */
package de.ralnezo.flowhello

import java.io.IOException

class ModelSpaceFailure : IOException()
