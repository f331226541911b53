// Stand-in for the outside map SDK ru.alneria.sdk (not served to this build): size helpers.
package ru.alneria.sdk.ui

import android.content.Context
import kotlin.math.roundToInt

/** Density-independent pixels in pixels. */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
