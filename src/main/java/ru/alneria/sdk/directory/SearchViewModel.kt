package ru.alneria.sdk.directory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The search's state: the query typed, the results the hosts' callbacks give for it, a picked
 * result, and whether the search is closed.
 */
class SearchViewModel(val options: SearchOptions) : ViewModel(), SearchViewConfigurator {

    private val callbacks = CopyOnWriteArrayList<SearchViewCallback>()
    private val _uiState = MutableStateFlow<SearchUiState>(SearchUiState.NoResults)
    private var searchJob: Job? = null

    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    override var maxResults: Int = 20

    /** Told of a result tapped in the list. */
    val adapterItemCallback: (String) -> Unit = { item ->
        _uiState.value = SearchUiState.UpdatedQueryFromSuggest(item, true)
        callbacks.forEach { it.onItemSelected(item) }
    }

    fun addSearchViewCallback(callback: SearchViewCallback) {
        callbacks.addIfAbsent(callback)
    }

    /** Asks the hosts for the query's results; an empty query shows none. */
    fun search(query: String) {
        searchJob?.cancel()
        if (query.isBlank()) {
            _uiState.value = SearchUiState.NoResults
            return
        }
        _uiState.value = SearchUiState.Loading
        searchJob = viewModelScope.launch {
            val results = withContext(Dispatchers.Default) {
                callbacks.flatMap { it.onQuery(query) }.distinct().take(maxResults)
            }
            _uiState.value = if (results.isEmpty()) SearchUiState.NoResults else SearchUiState.Success(results)
        }
    }

    fun hideSearchResults() {
        searchJob?.cancel()
        _uiState.value = SearchUiState.NoResults
    }

    fun closeSearch() {
        searchJob?.cancel()
        _uiState.value = SearchUiState.SearchClosed
        callbacks.forEach { it.onSearchClosed() }
    }

    /** Makes the view model with the view's options. */
    class Factory(private val options: SearchOptions) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SearchViewModel(options) as T
    }
}
