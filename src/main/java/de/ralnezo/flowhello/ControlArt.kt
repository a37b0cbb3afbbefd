package de.ralnezo.flowhello

import android.widget.ImageView

/** Draws an atlas cell where ConsiergeIcons has one, else the plain drawable. */
fun setControlArt(view: ImageView, res: Int) {
    view.setImageDrawable(ConsiergeIcons.get(view.context, res) ?: view.context.getDrawable(res))
}

@JvmName("setOwnControlArt")
fun ImageView.setControlArt(res: Int) = setControlArt(this, res)
