package ru.alneria.sdk.directory

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** The search's input: what is typed goes to the view model as the query. */
class SearchInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatEditText(context, attrs) {

    private var viewModel: SearchViewModel? = null
    private var updatingFromSuggest = false

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (!updatingFromSuggest) {
                    viewModel?.search(s?.toString() ?: "")
                }
            }
        })
    }

    fun setViewModel(viewModel: SearchViewModel) {
        this.viewModel = viewModel
        if (hint.isNullOrEmpty()) {
            hint = viewModel.options.hint
        }
    }

    /** Puts the picked result into the input; the query is searched again when asked to. */
    fun updateQueryTextFromSuggest(text: String, shouldUpdateQuery: Boolean) {
        updatingFromSuggest = !shouldUpdateQuery
        setText(text)
        setSelection(text.length)
        updatingFromSuggest = false
    }
}
