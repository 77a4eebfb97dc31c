package project.me.ext

import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.TypedValue

/** Runs work on the main thread. */
val findUI = Handler(Looper.getMainLooper())

/** This value in dp, as pixels of the display. */
fun Float.getDp(): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)
