package es.selvolin.dron

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas

/** Draws the activity's window in software, as Robolectric's native graphics paint it. */
fun screenshot(activity: Activity): Bitmap {
    val view = activity.window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
