package com.zenrenix.taxophone.ui.favorite.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;

import app.ui.base.OverscrollDisabledLayout;

import io.reactivex.rxjava3.processors.PublishProcessor;

/**
 * The address search field of the favourite address screen: the typed text with the city under
 * it, a spinner while suggestions load and a button that clears the text. Everything the user
 * types is published on the content change stream; text put in by the screen is not.
 */
public class FavoriteAddressEditTextView extends OverscrollDisabledLayout {

    /** Told what the user does with the field. */
    public interface AddressRemoveListener {
        /** The user changed the text for the first time since it was last set by the screen. */
        void onEditStarted();

        /** The user cleared the text with the clear button. */
        void onClearClick();

        /** The user finished typing with the keyboard's done action. */
        void onDoneClick();
    }

    private EditText searchEditText;
    private TextView subtitleView;
    private ProgressBar progressBar;
    private ImageView clearButton;

    private final PublishProcessor<CharSequence> contentChanges = PublishProcessor.create();

    @Nullable
    private AddressRemoveListener listener;
    /** True while the screen sets the text, so the watcher does not take it for typing. */
    private boolean settingText;
    /** True once the user changed the text after the screen last set it. */
    private boolean editStarted;
    private boolean loading;

    public FavoriteAddressEditTextView(Context context) {
        super(context);
        initViews();
    }

    public FavoriteAddressEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_favorite_address_edit_text, this, true);
        searchEditText = findViewById(R.id.favorite_address_edit);
        subtitleView = findViewById(R.id.favorite_address_edit_subtitle);
        progressBar = findViewById(R.id.favorite_address_edit_progress);
        clearButton = findViewById(R.id.favorite_address_edit_clear);

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onTextEdited(s);
            }
        });
        searchEditText.setOnEditorActionListener(this::onEditorAction);
        clearButton.setOnClickListener(v -> onClearClicked());
        onContentReady();
    }

    /** Shows the clear button only over some text and while nothing loads, the city only when set. */
    @Override
    public void onContentReady() {
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        clearButton.setVisibility(!loading && searchEditText.length() > 0 ? VISIBLE : GONE);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitleView.getText()) ? GONE : VISIBLE);
    }

    private void onTextEdited(Editable text) {
        onContentReady();
        if (settingText) {
            return;
        }
        if (!editStarted) {
            editStarted = true;
            if (listener != null) {
                listener.onEditStarted();
            }
        }
        // A copy, since the Editable keeps changing while the text is typed.
        contentChanges.onNext(text.toString());
    }

    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (listener != null) {
                listener.onDoneClick();
            }
            return true;
        }
        return false;
    }

    /** Clearing is the user's edit, so the empty text is published too. */
    private void onClearClicked() {
        searchEditText.setText("");
        if (listener != null) {
            listener.onClearClick();
        }
    }

    public void setAddressRemoveListener(@Nullable AddressRemoveListener listener) {
        this.listener = listener;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        onContentReady();
    }

    /** The text the user types, one item per change; text set by setAddressText is not on it. */
    public PublishProcessor<CharSequence> getContentChangeObservable() {
        return contentChanges;
    }

    public String getAddressText() {
        return searchEditText.getText().toString();
    }

    public EditText getSearchEditText() {
        return searchEditText;
    }

    /** Puts the text in with the caret at its end; a null text empties the field. */
    public void setAddressText(@Nullable String text) {
        settingText = true;
        searchEditText.setText(text);
        settingText = false;
        editStarted = false;
        searchEditText.setSelection(searchEditText.length());
        onContentReady();
    }

    public String getSubtitle() {
        return subtitleView.getText().toString();
    }

    public void setSubtitle(@Nullable String subtitle) {
        subtitleView.setText(subtitle);
        onContentReady();
    }
}
