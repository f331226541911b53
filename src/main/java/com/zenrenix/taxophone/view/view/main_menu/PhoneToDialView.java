package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import app.ui.base.OverscrollDisabledLayout;
import config.ConfigManager;
import orders.OrderManager2;

/**
 * The editor of the phone the driver calls for the order. It shows the phone of the order copy
 * given with {@link #setUpdatedOrder} (the client's own phone when the order has none); the host
 * reads the typed number back with {@link #getPhoneNumber()} and checks it. The save button (or
 * the keyboard's done action) tells the listener.
 */
public class PhoneToDialView extends OverscrollDisabledLayout {

    public interface PhoneListener {
        void onPhoneSaved();
    }

    private final EditText phoneEdit;

    @Nullable
    private PhoneListener listener;
    @Nullable
    private MenuCommentView.WorkMode workMode;
    @Nullable
    private UpdatedOrder updatedOrder;

    public PhoneToDialView(@NonNull Context context) {
        this(context, null);
    }

    public PhoneToDialView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_phone_to_dial_view, this, true);
        phoneEdit = findViewById(R.id.phone_to_dial_edit);
        phoneEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                save();
                return true;
            }
            return false;
        });
        findViewById(R.id.phone_to_dial_save).setOnClickListener(v -> save());
    }

    public void setListener(@Nullable PhoneListener listener) {
        this.listener = listener;
    }

    /** CREATED_ORDER: the phone of the order copy is shown; otherwise the client's own phone. */
    public void setWorkMode(@Nullable MenuCommentView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setUpdatedOrder(@Nullable UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    @Nullable
    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /** The number as typed, without spaces; null when nothing is typed. */
    @Nullable
    public String getPhoneNumber() {
        String phone = phoneEdit.getText().toString().replace(" ", "").trim();
        return phone.isEmpty() ? null : phone;
    }

    /** Shows the client's own phone again. */
    public void resetPhone() {
        showPhone(ConfigManager.getInstance().getPhone());
    }

    /** Shows the phone of the edited order. */
    @Override
    public void onContentReady() {
        String phone = null;
        if (workMode == MenuCommentView.WorkMode.CREATED_ORDER && updatedOrder != null) {
            phone = updatedOrder.getPhoneToDial();
        }
        // The edit leaves the phone as it is until it is typed: the order's own shows.
        if (workMode == MenuCommentView.WorkMode.CREATED_ORDER && TextUtils.isEmpty(phone)
                && OrderManager2.getInstance().getCreatedOrder() != null) {
            phone = OrderManager2.getInstance().getCreatedOrder().getPhoneToDial();
        }
        showPhone(TextUtils.isEmpty(phone) ? ConfigManager.getInstance().getPhone() : phone);
    }

    private void showPhone(@Nullable String phone) {
        phoneEdit.setText(phone != null ? phone : "");
        phoneEdit.setSelection(phoneEdit.getText().length());
    }

    private void save() {
        if (listener != null) {
            listener.onPhoneSaved();
        }
    }
}
