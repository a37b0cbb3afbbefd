/*
 * Outcomes a refinement can have: changed, unchanged or rejected.
 */
package de.ralnezo.flowhello

enum class RefinementStatus { CHANGED, UNCHANGED, REJECTED }
