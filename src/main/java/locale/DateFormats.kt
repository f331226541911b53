@file:JvmName("DateFormats")

package locale

import java.text.DateFormat
import java.text.SimpleDateFormat

/**
 * Whether the app's locale writes dates with dots (dd.MM.yyyy, as in Russian or German) rather
 * than with slashes: read from the locale's own short date pattern.
 */
fun isDotDateFormat(): Boolean {
    val format = DateFormat.getDateInstance(DateFormat.SHORT, LocaleManager.getInstance().locale)
    return format is SimpleDateFormat && format.toPattern().contains('.')
}
