package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import app.ui.base.OverscrollDisabledLayout;
import orders.OrderManager2;

/**
 * The editor of the order's comment for the driver. For an order already made (work mode
 * CREATED_ORDER) it shows the comment of the order copy given with {@link #setUpdatedOrder}; the host
 * reads the typed text back with {@link #getOrderComment()}. Otherwise it edits the comment of the
 * order being made. The done button (or the keyboard's done action) tells the listener.
 */
public class MenuCommentView extends OverscrollDisabledLayout {

    public enum WorkMode {
        CREATED_ORDER
    }

    public interface CommentListener {
        void onCommentFinished();
    }

    private final EditText commentEdit;

    @Nullable
    private CommentListener listener;
    @Nullable
    private WorkMode workMode;
    @Nullable
    private UpdatedOrder updatedOrder;

    public MenuCommentView(@NonNull Context context) {
        this(context, null);
    }

    public MenuCommentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_comment_view, this, true);
        commentEdit = findViewById(R.id.comment_edit);
        commentEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                finish();
                return true;
            }
            return false;
        });
        findViewById(R.id.comment_done).setOnClickListener(v -> finish());
    }

    public void setListener(@Nullable CommentListener listener) {
        this.listener = listener;
    }

    public void setWorkMode(@Nullable WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setUpdatedOrder(@Nullable UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    @Nullable
    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    /** The comment as typed, trimmed. */
    public String getOrderComment() {
        return commentEdit.getText().toString().trim();
    }

    /** Shows the edited order's comment. */
    @Override
    public void onContentReady() {
        String comment;
        if (workMode == WorkMode.CREATED_ORDER) {
            comment = updatedOrder != null ? updatedOrder.getComment() : null;
            // The edit leaves the comment as it is until it is typed: the order's own shows.
            if (comment == null && OrderManager2.getInstance().getCreatedOrder() != null) {
                comment = OrderManager2.getInstance().getCreatedOrder().getComment();
            }
        } else {
            UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
            comment = order != null ? order.getComment() : null;
        }
        commentEdit.setText(comment != null ? comment : "");
        commentEdit.setSelection(commentEdit.getText().length());
    }

    private void finish() {
        if (workMode != WorkMode.CREATED_ORDER) {
            UncreatedOrder order = OrderManager2.getInstance().getUncreatedOrder();
            if (order != null) {
                order.setComment(getOrderComment());
            }
        }
        if (listener != null) {
            listener.onCommentFinished();
        }
    }
}
