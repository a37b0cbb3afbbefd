/*
 * work() in ModelSetupActivity catches this and shows the size error.
 */
package de.ralnezo.flowhello

import java.io.IOException

class ModelSizeFailure : IOException()
