/*
 * An illegal-state exception for model output whose end of text was not confirmed.
 */
package de.ralnezo.flowhello

class IncompleteModelOutput : IllegalStateException("Modellausgabe ohne best\u00e4tigtes Textende.")
