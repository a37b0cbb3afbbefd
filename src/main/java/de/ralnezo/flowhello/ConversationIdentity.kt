/*
 * Turns the phone number shown in an open WhatsApp chat header into a stable pseudonymous key. key
 * accepts only a focused WhatsApp entry field whose window holds exactly one contact-name header.
 * That header must be visible, not sensitive and placed above the composer. headerAddress then
 * normalizes the label to a plus-prefixed digit string. pseudonym HMACs it with a key kept in the
 * Android Keystore. Every failed check or thrown error yields null.
 */
package de.ralnezo.flowhello

import android.graphics.Rect
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.view.accessibility.AccessibilityNodeInfo
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

internal object ConversationIdentity {
    /**
     * A plus sign, a first digit of 1 to 9, then 6 to 14 more digits, giving 7 to 15 digits in
     * all.
     */
    private val number = Regex("\\+[1-9][0-9]{6,14}")
    /**
     * A plus sign followed by 7 to 32 digits, spaces, parentheses, hyphens, no-break spaces or
     * narrow no-break spaces.
     */
    private val displayNumber = Regex("\\+[0-9 ()\\-\\u00a0\\u202f]{7,32}")
    private const val keyAlias = "consierge.style.conversation.hmac.v1"
    private const val whatsAppPackage = "com.whatsapp"

    /**
     * Example: "+1 (555) 010-0000" keeps the digits 15550100000 and returns "+15550100000". A
     * "(0)" trunk marker is rejected outright.
     */
    internal fun normalize(value: String): String? {
        val candidate = value.trim()
        if (!candidate.matches(displayNumber) || candidate.contains("(0)")) return null
        val digits = candidate.filter { it in '0'..'9' }
        return "+$digits".takeIf { it.matches(number) }
    }

    internal fun supportsAutomaticIdentity(pkg: String): Boolean = pkg == whatsAppPackage

    /**
     * A null value makes the length check yield null rather than true, so null is rejected. Labels
     * longer than 34 characters are rejected too.
     */
    internal fun headerAddress(pkg: String, resourceId: String?, value: CharSequence?): String? {
        if (!supportsAutomaticIdentity(pkg) ||
            resourceId != "$whatsAppPackage:id/conversation_contact_name" ||
            value?.length?.let { it <= 34 } != true
        ) return null
        return normalize(value.toString())
    }

    /**
     * On Android 14 and later, nodes flagged as accessibility-data-sensitive are refused as well.
     */
    private fun safe(node: AccessibilityNodeInfo): Boolean =
        node.isVisibleToUser && !node.isEditable && !node.isPassword &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                !node.isAccessibilityDataSensitive)

    private fun box(node: AccessibilityNodeInfo): Rect =
        Rect().also(node::getBoundsInScreen)

    private fun id(name: String): String = "$whatsAppPackage:id/$name"

    /**
     * Reads only nodes in root's window. The field must be WhatsApp's focused, enabled, editable,
     * non-password "entry" view.
     */
    fun key(root: AccessibilityNodeInfo?, field: AccessibilityNodeInfo, pkg: String): String? {
        if (!supportsAutomaticIdentity(pkg) ||
            root == null ||
            field.packageName?.toString() != whatsAppPackage ||
            root.packageName?.toString() != whatsAppPackage ||
            root.windowId < 0 || root.windowId != field.windowId ||
            field.viewIdResourceName != id("entry") ||
            !field.isFocused || !field.isEditable || !field.isEnabled ||
            !field.isVisibleToUser || field.isPassword ||
            !safe(root) ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                field.isAccessibilityDataSensitive
        ) return null
        return try {
            // The window's input focus must be this same field.
            if (root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) != field) return null
            // singleOrNull makes zero or several holders, or names, end in null.
            val header = root.findAccessibilityNodeInfosByViewId(id("conversation_contact_name_holder"))
                .singleOrNull() ?: return null
            val name = root.findAccessibilityNodeInfosByViewId(id("conversation_contact_name"))
                .singleOrNull() ?: return null
            // The name node must also be the holder's only descendant with the contact-name id.
            if (!safe(header) || !safe(name) ||
                header.windowId != field.windowId || name.windowId != field.windowId ||
                header.packageName?.toString() != whatsAppPackage ||
                name.packageName?.toString() != whatsAppPackage ||
                header.findAccessibilityNodeInfosByViewId(id("conversation_contact_name"))
                    .singleOrNull() != name
            ) return null
            // The contact label must sit in the top third of the window, above the composer.
            val window = box(root)
            val label = box(name)
            val composer = box(field)
            val headerBox = box(header)
            // Example: a window with top 0 and height 2400 needs the label's centre at y ≤ 800 and
            // its bottom no lower than the composer's top.
            if (window.isEmpty || composer.isEmpty ||
                !window.contains(composer) ||
                label.isEmpty || !headerBox.contains(label) ||
                !window.contains(label) ||
                label.centerY() > window.top + window.height() / 3 ||
                label.bottom > composer.top
            ) return null
            headerAddress(pkg, name.viewIdResourceName, name.text)
                ?.let { pseudonym(pkg, it) }
        } catch (e: Throwable) { null }
    }

    /**
     * Serialized so that concurrent first calls do not each generate the key.
     */
    @Synchronized
    private fun pseudonym(pkg: String, address: String): String {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = keyStore.getKey(keyAlias, null) as? SecretKey
            ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore").run {
                init(KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN).build())
                generateKey()
            }
        return Mac.getInstance("HmacSHA256").run {
            init(key)
            // NUL separators and the fixed prefix keep package and address from running together;
            // the output is 64 hex characters.
            with(ConversationChoice) { doFinal("whatsapp-header-v1\u0000$pkg\u0000$address".toByteArray()).toHex() }
        }
    }

}
