/*
 * Translates the app's German interface strings into English when they are displayed. The German
 * wording itself is the lookup key. Callers pass the German text, and the Context extension
 * returns it unchanged for a German locale or swaps in the matching English entry otherwise. The
 * table is private to this file, so the extension is the only way to reach it, and no string
 * resource IDs or resource qualifiers are involved.
 */
package de.ralnezo.flowhello

import android.content.Context

/**
 * Keys must match the caller's German text character for character, including punctuation,
 * middle-dot separators, en dashes and trailing spaces such as in "Original: ". If a caller's
 * literal drifts from its key, the lookup misses and English users see the German text with no
 * error. If the same key were listed twice, mapOf keeps the later pair. Values copy the key's
 * separators and spacing so that composed labels read the same way in both languages.
 */
private val expansionEnglish = mapOf(
    "Die vorläufige Vorschau erscheint nach erkannten Abschnitten, typischerweise nach 15–20 Sekunden. Kurze Diktate werden nach dem Loslassen fertiggestellt." to "The provisional preview appears after recognised segments, typically after 15–20 seconds. Short dictations finish after release.",
    "Auf ausgewählten Text antworten" to "Reply to selected text",
    "Einen geprüften Antwortentwurf für bewusst eingefügten Nachrichtentext erstellen." to "Prepare a reviewed reply to deliberately imported message text.",
    "Stilprofil wurde verändert. Bitte erneut vorbereiten." to "Style profile changed. Please prepare again.",
    "Original geändert · erneut vorbereiten" to "Original changed · prepare again",
    "Eigenen Stil optional wählen" to "Optionally choose your style",
    "Stil für diesen Auftrag" to "Style for this task",
    "Ohne Schreibbeispiele" to "No writing examples",
    "Nur die Modusvorgabe verwenden." to "Use only the mode instruction.",
    "Nur ausdrücklich freigegebene eigene Schreibbeispiele verwenden." to "Use only explicitly approved own writing examples.",
    "Nur Handy" to "Phone only",
    "Server bevorzugen" to "Prefer server",
    "Nur Server" to "Server only",
    "Standardroute" to "Default route",
    "Server wählen" to "Choose server",
    "Modell wählen" to "Choose model",
    "Verwendet die Nachbearbeitungsroute aus den Haupteinstellungen." to "Use the cleanup route from main settings.",
    "Nur auf dem Handy verarbeiten." to "Process only on the phone.",
    "Gewählten Server bevorzugen, bei Ausfall lokal fortsetzen." to "Prefer the selected server; fall back to the phone if unavailable.",
    "Nur den gewählten Server nutzen; bei Ausfall abbrechen." to "Use only the selected server; stop if unavailable.",
    "Route für diesen Modus" to "Route for this mode",
    "Server für diesen Modus" to "Server for this mode",
    "Noch kein Modell gewählt" to "No model selected",
    "Bitte zuerst einen Server wählen." to "Choose a server first.",
    "Modelle werden geprüft" to "Checking models",
    "Keine Modelle verfügbar" to "No models available",
    "Modell für diesen Modus" to "Model for this mode",
    "Geladen und bereit" to "Loaded and ready",
    "Installiert · Kaltstart möglich" to "Installed · may need a cold start",
    "Modellliste nicht erreichbar" to "Model list unavailable",
    "Variante prüfen" to "Review alternative",
    "Vorschlag bereit" to "Suggestion ready",
    "Auf dem Handy" to "On this phone",
    "Textwerkstatt" to "Text workshop",
    "Diktat bewahren, umformulieren, übersetzen oder einen Prompt vorbereiten. Du prüfst jede Änderung." to "Clean up, rewrite, translate or prepare a prompt. You review every change.",
    "Diktat bewahren" to "Preserve dictation",
    "Neu formulieren" to "Rewrite",
    "Übersetzen" to "Translate",
    "Prompt erstellen" to "Create prompt",
    "Fülllaute bereinigen, Fakten und Verneinungen bewahren." to "Remove fillers; preserve facts and negations.",
    "Klarer schreiben, ohne Aussagen hinzuzuerfinden." to "Write clearly without inventing statements.",
    "In deine gewählte Zielsprache übertragen." to "Translate into your chosen language.",
    "Eine klare Anweisung formulieren; sie wird nicht ausgeführt." to "Prepare a clear instruction; it will not be executed.",
    "Arbeitsmodus" to "Writing mode",
    "Zielsprache" to "Target language",
    "Eigene Vorgabe" to "Your instruction",
    "Originaltext" to "Original text",
    "Bild auswählen · lokale Texterkennung" to "Choose image · on-device OCR",
    "Wähle einen eigenen Screenshot bewusst aus. Erkannten Text zuerst prüfen und die gewünschte Nachricht auswählen; Autoren werden nicht automatisch erkannt." to "Deliberately choose a screenshot. Review the recognised text and select the message you want; authors are not identified automatically.",
    "Diktat vor dem Einfügen prüfen" to "Review dictation before insertion",
    "Während der Aufnahme Textvorschau anzeigen" to "Show text preview while recording",
    "Rückgängig: Nach einer Einfügung auf den Haken der Bubble tippen. Das funktioniert nur im unveränderten ursprünglichen Textfeld." to "Undo: tap the bubble checkmark after insertion. This works only in the unchanged original text field.",
    "Bereit" to "Ready",
    "Vorschlag · vor Übernahme prüfen" to "Suggestion · review before using",
    "Vorschlag vorbereiten" to "Prepare suggestion",
    "Bitte Text eingeben" to "Please enter text",
    "Modell arbeitet · Abbrechen jederzeit möglich" to "Model is working · cancel at any time",
    "Vorbereitung fehlgeschlagen" to "Preparation failed",
    "Abbrechen" to "Cancel",
    "Abgebrochen" to "Cancelled",
    "Geprüften Text kopieren" to "Copy reviewed text",
    "Kopiert · in der Ziel-App bewusst einfügen" to "Copied · paste deliberately in the target app",
    "Vorschlag als neues Original verwenden" to "Use suggestion as new original",
    "Eigene Überarbeitung als Stilbeispiel prüfen" to "Review your edited version as a style example",
    "Bitte zuerst deine eigene Überarbeitung eingeben." to "Please enter your own edited version first.",
    "Änderungen einzeln übernehmen" to "Select individual changes",
    "Bild wird lokal gelesen" to "Reading image on device",
    "Bild maximal 12 MB" to "Image must be at most 12 MB",
    "Bild nicht lesbar" to "Image could not be read",
    "Text erkannt · bitte Nachricht und Schreibweise prüfen" to "Text recognised · review the message and spelling",
    "Texterkennung fehlgeschlagen" to "Text recognition failed",
    "Original und Vorschlag · Änderungen prüfen" to "Original and suggestion · review changes",
    "Ausgewählte Änderungen einfügen" to "Insert selected changes",
    "Verwerfen" to "Discard",
    "Antwortvarianten · eine auswählen" to "Reply alternatives · choose one",
    "Einfügung prüfen" to "Review insertion",
    "Textfeld wurde verändert. Rückgängig wurde verworfen." to "The text field changed. Undo was discarded.",
    "Ganze Einfügung rückgängig" to "Undo entire insertion",
    "Schließen" to "Close",
    "Eingefügt · tippen zum Rückgängigmachen" to "Inserted · tap to undo",
    "Live-Vorschau · vorläufig" to "Live preview · provisional",
    "Aufnahme verwerfen" to "Discard recording",
    "Umformulieren, übersetzen, Änderungen prüfen und Screenshots lokal lesen" to "Rewrite, translate, review changes and read screenshots on device",
    "Original: " to "Original: "
)

/**
 * Returns the text to display for a German source string. The locale is read from the Context's
 * resources on every call, and nothing is cached. A configuration change seen by those resources
 * therefore takes effect the next time a label is built, with no state to reset.
 */
fun Context.exp(value: String): String {
    // Only the first locale in the list is checked, and only its language code. So de-DE, de-AT
    // and de-CH all count as German, but a device that lists English first and German second does
    // not.
    val german = resources.configuration.locales[0].language == "de"
    // Every language other than German falls through to English, not only English itself. For
    // example, exp("Abbrechen") gives "Abbrechen" under de and "Cancel" under en or fr. A string
    // with no entry in the table comes back exactly as it was passed.
    return if (german) value else expansionEnglish[value] ?: value
}
