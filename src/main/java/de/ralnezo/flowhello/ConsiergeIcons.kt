/*
 * Serves icons as drawables cut from one of two bundled atlas bitmaps. get maps a drawable id to a
 * source rectangle, either one of three cells in the identity atlas or one of 24 grid cells
 * through a parallel id array, and returns a small Drawable that scales that cell into its bounds.
 * Each atlas is decoded lazily on first request and cached in a volatile field with double-checked
 * locking, so every returned drawable shares the same bitmap.
 */
package de.ralnezo.flowhello

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

object ConsiergeIcons {
    @Volatile private var bitmap: Bitmap? = null
    @Volatile private var identityBitmap: Bitmap? = null

    /**
     * Grid cells in atlas pixels, six rows of four, listed row by row; entry i belongs to ids[i].
     */
    private val regions = arrayOf(
        Rect(41, 71, 246, 279), Rect(287, 71, 493, 279), Rect(530, 71, 738, 279), Rect(777, 71, 984, 279),
        Rect(41, 320, 247, 529), Rect(287, 320, 493, 529), Rect(530, 320, 738, 529), Rect(777, 320, 984, 529),
        Rect(41, 572, 247, 780), Rect(286, 572, 493, 780), Rect(530, 572, 738, 780), Rect(777, 572, 984, 780),
        Rect(41, 820, 247, 1030), Rect(286, 820, 493, 1030), Rect(530, 820, 738, 1030), Rect(777, 820, 984, 1030),
        Rect(41, 1063, 247, 1266), Rect(286, 1063, 493, 1266), Rect(530, 1063, 738, 1266), Rect(777, 1063, 984, 1266),
        Rect(41, 1297, 246, 1502), Rect(286, 1297, 493, 1502), Rect(530, 1297, 739, 1502), Rect(777, 1297, 985, 1502),
    )
    /**
     * Must stay in step with regions: the id at position i is drawn from regions[i].
     */
    private val ids = intArrayOf(
        R.drawable.art_mic, R.drawable.art_chat, R.drawable.art_book, R.drawable.art_sliders,
        R.drawable.art_chip, R.drawable.art_shield, R.drawable.art_clock, R.drawable.art_pen,
        R.drawable.art_voice, R.drawable.art_press, R.drawable.art_mail, R.drawable.opt_business,
        R.drawable.opt_casual, R.drawable.opt_fast, R.drawable.opt_review, R.drawable.opt_original,
        R.drawable.opt_social, R.drawable.ic_tone_romantic, R.drawable.ic_tone_flirty, R.drawable.ic_tone_spicy,
        R.drawable.ic_chat_memory, R.drawable.ic_responder, R.drawable.ic_cloud, R.drawable.opt_dot,
    )

    fun get(context: Context, resource: Int): Drawable? {
        val identity = intArrayOf(R.drawable.ic_profile, R.drawable.ic_learning, R.drawable.ic_snippets).indexOf(resource)
        // Two aliases reuse cells 0 and 8; any other id is looked up in ids and gets -1 if absent.
        val index = when (resource) {
            R.drawable.opt_mic -> 0
            R.drawable.opt_wave -> 8
            else -> ids.indexOf(resource)
        }
        // Ids in neither table yield null; an identity id is resolved from the identity atlas
        // first.
        if (index < 0 && identity < 0) return null
        val source = if (identity >= 0) {
            arrayOf(Rect(39, 42, 674, 684), Rect(764, 42, 1402, 685), Rect(1488, 42, 2129, 685))[identity]
        } else {
            regions[index]
        }
        // Atlases are decoded once, unscaled, and shared by all icons
        val atlas = if (identity >= 0) identityBitmap ?: synchronized(this) {
            identityBitmap ?: BitmapFactory.decodeResource(context.resources, R.drawable.consierge_identity_icons, BitmapFactory.Options().apply { inScaled = false }).also { identityBitmap = it }
        } else bitmap ?: synchronized(this) {
            bitmap ?: BitmapFactory.decodeResource(context.resources, R.drawable.consierge_icon_atlas_v2, BitmapFactory.Options().apply { inScaled = false }).also { bitmap = it }
        }
        return object : Drawable() {
            private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
            override fun draw(canvas: Canvas) {
                // The source cell is scaled into whatever bounds the drawable is given.
                canvas.drawBitmap(atlas, source, bounds, paint)
            }
            override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
            override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter; invalidateSelf() }
            @Deprecated("Drawable opacity")
            override fun getOpacity() = PixelFormat.TRANSLUCENT
            /**
             * Reports 256 px both ways, whatever the cell's actual size in the atlas.
             */
            override fun getIntrinsicWidth() = 256
            override fun getIntrinsicHeight() = 256
        }
    }
}
