package de.ralnezo.flowhello

/** Carries the support issue that caused a reply to fail. */
class ReplyFailure(val issue: SupportIssue) : IllegalArgumentException(issue.name)
