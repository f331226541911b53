/*
 * Flattens a list of account operations into adapter rows and gives each row's view type, time and
 * operation data for binding. fromOperations walks the operations in the order given and compares
 * each one's day with the previous one's through sameDay. That comparison picks a header or a
 * divider to go before the content row, so each operation yields exactly two rows. Header and
 * divider rows hold no operation, so their data getters return null.
 */
package balance;

import android.content.Context;
import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem;
import com.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A row of the balance history list: a day's header, an operation, or the divider between two
 * operations of a day.
 */
public class BalanceListItem {
    private final BalanceDetailAdapter.ViewType viewType;
    private final AccountHistoryItem operation;
    private final Calendar calendar;

    private BalanceListItem(BalanceDetailAdapter.ViewType viewType, AccountHistoryItem operation, Calendar calendar) {
        this.viewType = viewType;
        this.operation = operation;
        this.calendar = calendar;
    }

    /**
     * The rows for the operations (newest first as given): a header before each new day, a
     * divider between operations of the same day.
     */
    public static List<BalanceListItem> fromOperations(List<AccountHistoryItem> operations) {
        List<BalanceListItem> rows = new ArrayList<>();
        Calendar lastDay = null;
        // Kept apart from lastDay, because a null lastDay cannot tell the first pass from a
        // previous operation whose calendar was null.
        boolean first = true;
        for (AccountHistoryItem operation : operations) {
            Calendar day = operation.getCalendar();
            // A header is added only when the day changes from the previous operation. For
            // example, days A, A, B give HEADER, CONTENT, DIVIDER, CONTENT, HEADER, CONTENT. Input
            // that is not grouped by day, such as A, B, A, gets a second header for day A.
            if (first || !sameDay(lastDay, day)) {
                rows.add(new BalanceListItem(BalanceDetailAdapter.ViewType.HEADER, null, day));
            } else {
                rows.add(new BalanceListItem(BalanceDetailAdapter.ViewType.DIVIDER, null, day));
            }
            rows.add(new BalanceListItem(BalanceDetailAdapter.ViewType.CONTENT, operation, day));
            lastDay = day;
            first = false;
        }
        return rows;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        if (a == null || b == null) {
            // Two null calendars count as the same day; a null and a non-null calendar never do.
            return a == b;
        }
        // Year and day of year are read in each calendar's own time zone, so two times a minute
        // apart across midnight land in different groups.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public BalanceDetailAdapter.ViewType getViewType() {
        return viewType;
    }

    /** The operation's time (a header's: its day's), null when unknown. */
    public Calendar getCalendar() {
        return calendar;
    }

    public AccountHistoryItem.OperationKind getOperationKind() {
        return operation != null ? operation.getOperationKind() : null;
    }

    public AccountHistoryItem.OperationType getOperationType() {
        return operation != null ? operation.getOperationType() : null;
    }

    public Double getSum() {
        return operation != null ? operation.getSum() : null;
    }

    /** The server's description, else the name of the operation's kind. */
    public String title(Context context) {
        // Header and divider rows get an empty title.
        if (operation == null) {
            return "";
        }
        if (!TextUtils.isEmpty(operation.getDescription())) {
            return operation.getDescription();
        }
        // A null or empty description falls through to here, where the label is chosen from the
        // operation's kind.
        AccountHistoryItem.OperationKind kind = operation.getOperationKind();
        if (kind == null) {
            return context.getString(R.string.balance_operation_other);
        }
        switch (kind) {
            case REPLENISH_BALANCE:
                return context.getString(R.string.balance_operation_replenish);
            case ORDER_PAYMENT:
                return context.getString(R.string.balance_operation_order_payment);
            case REFERRER:
            // Both sides of a referral share one label.
            case REFERRAL:
                return context.getString(R.string.balance_operation_referral);
            case PROMO_CODE:
                return context.getString(R.string.balance_operation_promo_code);
            case CANCEL_ORDER_PENALTY:
                return context.getString(R.string.balance_operation_cancel_penalty);
            case ORDER_EXTRA_OPERATIONS:
                return context.getString(R.string.balance_operation_order_extra);
            default:
                // A null kind and any kind not listed above both read as other.
                return context.getString(R.string.balance_operation_other);
        }
    }
}
