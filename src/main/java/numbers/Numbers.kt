@file:JvmName("Numbers")

package numbers

/** The number itself, or the given value when the number is missing or zero. */
fun Double?.orValueIfZeroOrNull(value: Double): Double =
    if (this == null || this == 0.0) value else this
