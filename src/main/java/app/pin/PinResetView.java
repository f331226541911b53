/*
 * Displays a fixed offer to reset the PIN with a single action button that reports to the
 * ResetListener. Texts and the click handler are set in the constructor right after inflation, so
 * onContentReady has nothing left to do.
 */
package app.pin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenrenix.taxophone.R;

import app.ui.base.OverscrollDisabledLayout;

/**
 * Представление с предложением сброса пин-кода
 */

public class PinResetView extends OverscrollDisabledLayout {

    private TextView title, message;
    private Button actionButton;
    private ResetListener listener;

    public PinResetView(Context context) {
        super(context);
        initViews();
        // setupContent must follow initViews because it writes to the fields initViews assigns.
        setupContent();
    }

    private void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.layout_pin_reset, this, true);
        title = findViewById(R.id.code_reset_title);
        message = findViewById(R.id.code_reset_msg);
        actionButton = findViewById(R.id.code_reset_action);
    }

    private void onActionClick(View v){
        // A click before setListener is ignored.
        if (listener != null) listener.onResetRequested();
    }

    private void setupContent(){
        title.setText(R.string.code_reset_title);
        message.setText(R.string.code_reset_msg);
        actionButton.setText(R.string.code_reset_btn_title);
        actionButton.setOnClickListener(this::onActionClick);
    }

    @Override
    protected void onContentReady() {

    }

    public interface ResetListener{
        void onResetRequested();
    }

    public void setListener(ResetListener listener){
        this.listener = listener;
    }

}
