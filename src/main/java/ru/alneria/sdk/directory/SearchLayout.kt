/*
 * A LinearLayout that inflates a search input above a result list, gets a SearchViewModel from the
 * view tree on attach and turns the model's uiState into list, progress and input updates. Public
 * calls made before the model exists run as coroutines on supportScope that wait on
 * deferredViewModel, which initViewModel completes. onAttachedToWindow must run first: it sets the
 * lifecycle fields, builds the model, sets up the list once and starts collecting uiState while
 * RESUMED. onDetachedFromWindow cancels the waiting coroutines and that collection.
 */
package ru.alneria.sdk.directory

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.ProgressBar
import divider.RecyclerDivider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.alneria.sdk.R
import ru.alneria.sdk.databinding.DgisSearchAndSuggestLayoutBinding
import ru.alneria.sdk.ui.dp

public class SearchLayout : LinearLayout {

    /**
     * SupervisorJob keeps one failed waiting coroutine from cancelling the others. The scope is
     * null between detach and the next attach, so public calls made then are dropped by the safe
     * call.
     */
    private var supportScope: CoroutineScope? = CoroutineScope(SupervisorJob())

    /**
     * Экземпляр класса связи данных и жизненного цикла UI
     */
    public lateinit var viewModel: SearchViewModel

    /**
     * Set in onAttachedToWindow; reading it earlier throws.
     */
    private lateinit var lifecycleOwner: LifecycleOwner

    private lateinit var lifecycleScope: LifecycleCoroutineScope

    /**
     * Makes the divider, adapter and scroll listener setup run once, so re-attaching does not
     * stack extra dividers or listeners.
     */
    private var listConfigured = false

    /**
     * Cancelled before each relaunch so only one collector of uiState runs.
     */
    private var uiStateJob: Job? = null

    /**
     * complete only takes effect the first time, so waiters always get the model from the first
     * attach.
     */
    private val deferredViewModel = CompletableDeferred<SearchViewModel>()

    private val binding = DgisSearchAndSuggestLayoutBinding.inflate(
        LayoutInflater.from(context.contextWrapper()),
        this,
        true,
    )

    /**
     * Экземпляр компонента для ввода поисковых запросов
     */
    public val searchInputView: SearchInputView = binding.dgisSearchInputView

    internal val recyclerView: RecyclerView = binding.dgisSearchResultsView

    private val searchAndSuggestRVAdapter = SearchAndSuggestsAdapter()
    // Material 1.2 (the build's) has no CircularProgressIndicator: a plain ProgressBar shows the loading.
    private val loadingIndicator: ProgressBar = binding.dgisSearchLoadingIndicator

    /**
     * Assigned by every constructor and handed to the view model factory.
     */
    private val initOptions: SearchOptions

    /**
     * @ suppress
     */
    public constructor(
        context: Context
    ) : super(context) {
        initOptions = SearchOptions()
    }

    /**
     * @ suppress
     */
    public constructor(
        context: Context,
        attrs: AttributeSet
    ) : super(context, attrs) {
        initOptions = SearchOptions.fromAttributes(context, attrs)
    }

    /**
     * @ suppress
     */
    public constructor(
        context: Context,
        options: SearchOptions,
    ) : super(context) {
        initOptions = options
    }

    private fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Throws if the view tree has no ViewModelStoreOwner. For the same owner the provider returns
     * the existing instance, so on re-attach isNewViewModel is false and the adapter callback is
     * not added twice.
     */
    private fun initViewModel() {
        val viewModel = ViewModelProvider(
            findViewTreeViewModelStoreOwner()!!,
            SearchViewModel.Factory(initOptions)
        )[SearchViewModel::class.java]
        val isNewViewModel = !this::viewModel.isInitialized || this.viewModel !== viewModel
        this.viewModel = viewModel
        deferredViewModel.complete(viewModel)
        searchInputView.setViewModel(viewModel)
        if (isNewViewModel) {
            searchAndSuggestRVAdapter.addAdapterItemCallback(viewModel.adapterItemCallback)
        }
    }

    /**
     * The callback reaches the model once deferredViewModel completes; while detached the call is
     * ignored.
     */
    public fun addSearchViewCallback(callback: SearchViewCallback) {
        supportScope?.launch {
            deferredViewModel.await().addSearchViewCallback(callback)
        }
    }

    public fun configureSearchEngine(block: SearchViewConfigurator.() -> Unit) {
        supportScope?.launch {
            // The block runs with the view model, cast to SearchViewConfigurator, as its receiver.
            with(deferredViewModel.await() as SearchViewConfigurator) {
                block(this)
            }
        }
    }

    /**
     * Keyboard and focus change at once; hiding results in the model waits until the model exists.
     */
    public fun hideResults() {
        hideKeyboard()
        supportScope?.launch {
            deferredViewModel.await().hideSearchResults()
        }
        binding.dgisSearchInputView.clearFocus()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (supportScope == null) {
            supportScope = CoroutineScope(SupervisorJob())
        }
        // Throws if no LifecycleOwner is set on the view tree.
        lifecycleOwner = findViewTreeLifecycleOwner()!!
        lifecycleScope = lifecycleOwner.lifecycleScope

        initViewModel()

        binding.dgisSearchCloseButton.setOnClickListener {
            viewModel.closeSearch()
        }

        if (!listConfigured) {
            listConfigured = true
            // Divider of height dp(1), inset at the start by dp(56), coloured from the theme, and
            // not drawn after the last item.
            val dividerItemDecoration = RecyclerDivider(recyclerView.context, RecyclerView.VERTICAL)
            val outValue = TypedValue()
            // resolveRefs is true, so outValue.data holds the resolved colour, not a reference.
            recyclerView.context.theme.resolveAttribute(R.attr.dgis_searchPrimaryBackgroundColor, outValue, true)
            dividerItemDecoration.setColor(outValue.data)
            dividerItemDecoration.setMarginStart(recyclerView.context.dp(56))
            dividerItemDecoration.setDrawLast(false)
            dividerItemDecoration.setHeight(recyclerView.context.dp(1))
            recyclerView.addItemDecoration(dividerItemDecoration)

            recyclerView.adapter = searchAndSuggestRVAdapter
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Dragging the list hides the soft keyboard.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        hideKeyboard()
                    }
                }
            })
        }

        uiStateJob?.cancel()
        uiStateJob = lifecycleScope.launch {
            // Collection starts each time the owner reaches RESUMED and is cancelled when it drops
            // below, so the views are not updated while paused.
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.uiState.collect { state ->
                    when(state) {
                        SearchUiState.Loading -> {
                            recyclerView.visibility = View.GONE
                            loadingIndicator.visibility = View.VISIBLE
                        }
                        is SearchUiState.Success -> {
                            // Visibility changes in the commit callback, after the new list is
                            // applied, so old items are not shown while the list is being swapped.
                            searchAndSuggestRVAdapter.submitList(state.value) {
                                recyclerView.visibility = View.VISIBLE
                                loadingIndicator.visibility = View.GONE
                            }
                        }
                        SearchUiState.NoResults -> {
                            loadingIndicator.visibility = View.GONE
                            recyclerView.visibility = View.GONE
                        }
                        is SearchUiState.UpdatedQueryFromSuggest -> {
                            // List and progress are both shown while the input takes the
                            // suggestion's text.
                            recyclerView.visibility = View.VISIBLE
                            loadingIndicator.visibility = View.VISIBLE
                            searchInputView.updateQueryTextFromSuggest(state.text, state.shouldUpdateQuery)
                        }
                        SearchUiState.SearchClosed -> {
                            // Removes the inflated content from this layout; the layout itself
                            // stays attached.
                            removeView(binding.root)
                        }
                    }
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Coroutines still waiting for the model are cancelled, so their queued calls never run;
        // the scope is recreated on the next attach.
        supportScope?.cancel()
        supportScope = null
        uiStateJob?.cancel()
        uiStateJob = null
    }
}
