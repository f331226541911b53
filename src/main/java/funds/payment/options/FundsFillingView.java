/*
 * Contract for the view of the account top-up screen. It covers the progress indicator, the list
 * and selection of payment options, the amount field, the action button, the top bar and client
 * info, and error and payment screens. Listeners are Kotlin Function0 and Function1 types
 * returning Unit, so Java implementations must return Unit.INSTANCE.
 */
package funds.payment.options;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import callbacks.BooleanCallback;

import actions.Action;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface FundsFillingView {
    /**
     * Прогресс
     */

    void showProgress();

    /**
     * Paired with showProgress; setProgressVisible takes the same choice as a single boolean.
     */
    void hideProgress();

    void setProgressVisible(boolean visible);

    /**
     * Платежные данные
     */

    void showPaymentData(BooleanCallback callback);

    /**
     * Результат заполнения счета пополнения
     */

    void finishFilling();

    /**
     * Список платежных данных
     */

    void setPaymentListVisible(boolean visible);

    /**
     * The six booleans are positional and share a type, so swapping two still compiles; keep call
     * sites in this order.
     */
    void showFillingOptions(Function1<PaymentItem, Unit> listener, boolean showPlusIcon, boolean showGooglePay, boolean showCards, boolean enableNavigateToAddCard, boolean showSberPay, boolean showSbp, List<CardForStorage> cards, String surcharge, Function0<Unit> errorHandler);

    /**
     * Receives an item's root view, its progress bar and its text view together, so an
     * implementation can keep all three for later updates.
     */
    void bindItemViews(View view, ProgressBar pb, TextView tv);

    /**
     * Read side of the selection that setSelectedPaymentItem writes; it may return null if nothing
     * has been selected.
     */
    PaymentItem getSelectedPaymentItem();

    void setSelectedPaymentItem(PaymentItem paymentItem);

    void setCardsVisible(boolean visible);

    /**
     * Поле ввода стоимости
     */

    void setInputVisible(boolean visible);

    void showKeyboard();

    void setEditTextEnabled(boolean enabled);

    /**
     * Takes a single boolean that applies to list elements as a whole, not to one item.
     */
    void setListElementClickable(boolean active);

    /**
     * The amount is passed as already formatted text, not a number.
     */
    void setAmount(String value);

    /**
     * Кнопка дейтсвия (пополнить/пополнить счет/...)
     */

    void setActionButtonEnabled(boolean enabled);

    void setActionButtonText(String text);

    void setActionButtonVisible(boolean visible);

    /**
     * Registers a listener that receives a View; the Function1 must return Unit.
     */
    void showPaymentActionListener(Function1<View, Unit> listener);

    /**
     * Настройка основных компонентов вью
     */

    void setupTopBar(TopBarView view, Action backAction);

    void setClientInfo(ClientInfo info);

    /**
     * Прочее
     */

    void setRefreshing(boolean refreshing);

    void setScrollEnabled(boolean enabled);

    void clearAmount();

    /**
     * The listener runs with no arguments, so any retry state must already be held by the caller.
     */
    void showPaymentError(Function0<Unit> listener);

    void showPaymentScreen();

    /**
     * Exposes the amount field itself, so callers can read it or hook it directly beyond setAmount
     * and clearAmount.
     */
    EditText getCurrentValueEditText();
}
