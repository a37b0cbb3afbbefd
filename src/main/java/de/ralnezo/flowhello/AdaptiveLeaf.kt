/*
 * Builds nested category, app and chat ids for one learned path.
 */
package de.ralnezo.flowhello

/** Shared identity for one learned behavior path. */
data class AdaptiveLeaf(
    val pkg: String,
    val category: StyleCategory,
    val chat: String?
) {
    /**
     * Chat id if chat is set; else category id for CATEGORY_ONLY, else app id.
     */
    val directId: String
        get() = chatId ?: if (pkg == CATEGORY_ONLY) categoryId else appId
    val categoryId: String
        get() = "category/${category.name}"
    val appId: String
        get() = "app/${category.name}/$pkg"
    val chatId: String?
        get() = chat?.let { "chat/${category.name}/$pkg/$it" }

    /**
     * Matches any of this leaf's three ids.
     */
    fun belongs(id: String): Boolean =
        id == categoryId || id == appId || id == chatId

    companion object {
        const val CATEGORY_ONLY = "@category"
    }
}
