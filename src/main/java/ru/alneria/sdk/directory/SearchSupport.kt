package ru.alneria.sdk.directory

import android.content.Context
import android.util.AttributeSet
import android.view.ContextThemeWrapper

/** What the search view is made with: the hint of its input. */
data class SearchOptions(val hint: String? = null) {
    companion object {
        private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

        /** The options written on the view in XML (android:hint, text or string resource). */
        fun fromAttributes(context: Context, attrs: AttributeSet): SearchOptions {
            val resource = attrs.getAttributeResourceValue(ANDROID_NS, "hint", 0)
            val hint = if (resource != 0) context.getString(resource) else attrs.getAttributeValue(ANDROID_NS, "hint")
            return SearchOptions(hint)
        }
    }
}

/** The host of a search view: answers queries and hears what the user picked. */
interface SearchViewCallback {
    /** The results for the query, best first. */
    fun onQuery(query: String): List<String>

    fun onItemSelected(item: String)

    fun onSearchClosed()
}

/** Lets the host set the search up ([SearchLayout.configureSearchEngine]). */
interface SearchViewConfigurator {
    /** How many results at most are shown. */
    var maxResults: Int
}

/** What the search view shows. */
sealed class SearchUiState {
    object Loading : SearchUiState()
    data class Success(val value: List<String>) : SearchUiState()
    object NoResults : SearchUiState()
    data class UpdatedQueryFromSuggest(val text: String, val shouldUpdateQuery: Boolean) : SearchUiState()
    object SearchClosed : SearchUiState()
}

/** The context the search views are inflated with: themed, as views need. */
internal fun Context.contextWrapper(): Context =
    if (this is ContextThemeWrapper) this else ContextThemeWrapper(this, applicationInfo.theme)
