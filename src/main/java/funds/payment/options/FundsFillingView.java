package funds.payment.options;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import callbacks.BooleanCallback;
import callbacks.Callback;

import actions.Action;

import java.util.List;

/**
 * Operations on the funds-filling screen. Implementations own the Android widgets that are passed
 * in or returned.
 */
public interface FundsFillingView {
    /**
     * Прогресс
     */

    void showProgress();

    void hideProgress();

    /**
     * A single-flag alternative to showProgress and hideProgress.
     */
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
     * sites in this order. The list is raw, so its element type is unchecked.
     */
    void showFillingOptions(final BooleanCallback callback, boolean activeOnlyOnline, boolean activeOnlyBonusCard, boolean browseOverlayPermissionNeeded, boolean artificialDigitalVerifyNeeded, boolean artificialVerifyNeeded, boolean overlayPermissionGranted, List list, String accountingBonusString, Callback addPaymentInfoListener);

    void bindItemViews(View view, ProgressBar pb, TextView tv);

    PaymentItem getSelectedPaymentItem();

    void setSelectedPaymentItem(PaymentItem paymentItem);

    void setCardsVisible(boolean visible);

    /**
     * Поле ввода стоимости
     */

    void setInputVisible(boolean visible);

    void showKeyboard();

    void setEditTextEnabled(boolean enabled);

    void setListElementClickable(boolean active);

    void setAmount(String value);

    /**
     * Кнопка дейтсвия (пополнить/пополнить счет/...)
     */

    void setActionButtonEnabled(boolean enabled);

    void setActionButtonText(String text);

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

    void showPaymentError(Callback job);

    EditText getCurrentValueEditText();
}
