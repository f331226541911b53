/*
 * Shared base for payment views that take the user through a chain of dialogs before a card
 * payment goes ahead. A subclass supplies the selected client, and the availability checks read it
 * together with flags from the PaymentManager singleton. On acceptance, the card agreement dialog
 * leads to the confirmation dialog, which can branch to the new-phone dialog. Each step passes
 * along the same success and dismiss listeners, so the caller hears a single outcome. Every dialog
 * is shown through the host's fragment manager, so the view's context must be a FragmentActivity
 * or AppCompatActivity.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity;

import payment.PaymentManager;

import agreement.CardAgreementHelper;

import app.ui.base.OverscrollDisabledLayout;

import java.util.Locale;

import config.ConfigManager;

import logging.ErrorLogger;

import dialogs.CardAgreementDialog;
import dialogs.SberConfirmationDialog;
import dialogs.SberNewPhoneDialog;

import dialogs.AlertDialogs;

import locale.LocaleManager;

import text.IntentLauncher;

public abstract class BaseSberPaymentView extends OverscrollDisabledLayout
{
    protected final CardAgreementHelper cardAgreementHelper = new CardAgreementHelper();

    /**
     * May return null when no client is selected; the checks below treat null as a separate case.
     */
    protected abstract ClientInfo getSelectedClientInfo();

    public BaseSberPaymentView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The payment mode decides which source is used. Deeplink payments ask the agreement helper
     * with the current context, and any other mode uses the manager's push-payment flag.
     */
    protected boolean checkCardAgreement()
    {
        boolean isPaySberEnabled;
        if (PaymentManager.getInstance().isDeeplinkPayment())
        {
            isPaySberEnabled = cardAgreementHelper.isAvailable(getContext());
        }
        else
        {
            isPaySberEnabled = PaymentManager.getInstance().isPushPaymentAvailable();
        }
        return isPaySberEnabled;
    }

    /**
     * The argument is the fallback answer, used only when no client is selected; with a client,
     * the client's own flag wins. For example, isFamilyAccount(true) with a null client returns
     * true.
     */
    protected boolean isFamilyAccount(boolean b)
    {
        final ClientInfo clientInfo = getSelectedClientInfo();
        if (clientInfo == null)
        {
            return b;
        }
        return clientInfo.isFamilyAccountForSimpleUser();
    }

    /**
     * Both branches require cash payment to be enabled and not denied. With no client selected
     * that is enough. With a client, its account must also be a super-user family account, a
     * personal account or an entity client type, so a simple-user family account yields false.
     */
    protected boolean isSberPayAvailable()
    {
        boolean payAvailable = false;

        ClientInfo clientInfo = getSelectedClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (clientInfo == null && paymentManager.isCashPaymentEnabled() &&
                !paymentManager.isCashDenied())
        {
            payAvailable = true;
        }
        else
        {
            if (clientInfo != null && paymentManager.isCashPaymentEnabled() &&
                    !paymentManager.isCashDenied() &&
                    (clientInfo.isFamilyAccountForSuperUser() ||
                            clientInfo.isPersonalAccount() ||
                            clientInfo.isEntityClientType()))
            {
                payAvailable = true;
            }
        }

        return payAvailable;
    }

    /**
     * Null or empty input returns early with no side effect. Otherwise the string is passed to
     * IntentLauncher.openUrl along with the error logger, and the manager is then marked as having
     * a bonus applied.
     */
    protected void showErrorMessage(String errorMessage)
    {
        if (errorMessage == null || errorMessage.isEmpty())
            return;
        String message = errorMessage;
        Context context = getContext();
        IntentLauncher.openUrl(context, message, ErrorLogger.getInstance());
        PaymentManager.getInstance().setBonusApplied(true);
    }

    /**
     * The dialog is non-cancelable, so the user leaves it only through the listener callbacks.
     * Acceptance chains to the confirmation dialog with the same listeners. An authorization
     * request passes its path to showErrorMessage, and an error code is routed to
     * notifyPermissionResult.
     */
    protected void showCardAgreementDialog(@Nullable PropertyAnimator.AnimationEndListener success,
            @Nullable PropertyAnimator.AnimationEndListener dismiss)
    {
        CardAgreementDialog dialog = new CardAgreementDialog();
        dialog.setAuthorizationPath(null);
        dialog.setCancelable(false);
        dialog.setListener(new CardAgreementDialog.Listener()
        {
            @Override
            public void onAuthorizationRequested(String path)
            {
                showErrorMessage(path);
            }

            @Override
            public void onAgreementAccepted()
            {
                showSberConfirmationDialog(success, dismiss);
            }

            @Override
            public void onError(int requestCode)
            {
                notifyPermissionResult(requestCode);
            }

            @Override
            public void onDismiss()
            {
                if (dismiss != null)
                {
                    dismiss.onEnd();
                }
            }
        });

        // The cast throws ClassCastException if the view's context is not a FragmentActivity.
        dialog.show(((FragmentActivity)getContext()).getSupportFragmentManager(),
                "CARD_AGREEMENT_DIALOG_TAG");
    }

    /**
     * Does nothing unless the context is a PermissionsActivity, so request codes from other hosts
     * are dropped without notice.
     */
    protected void notifyPermissionResult(int requestCode)
    {
        if (getContext() instanceof PermissionsActivity)
        {
            ((PermissionsActivity)getContext()).showLayoutMessage(requestCode);
        }
    }

    /**
     * Confirmation calls success, the change-phone choice opens the new-phone dialog with the same
     * listeners, and dismissal calls dismiss.
     */
    protected void showSberConfirmationDialog(@Nullable PropertyAnimator.AnimationEndListener success,
            @Nullable PropertyAnimator.AnimationEndListener dismiss)
    {
        final SberConfirmationDialog.Listener listener = new SberConfirmationDialog.Listener()
        {
            @Override
            public void onConfirmed()
            {
                if (success != null)
                {
                    success.onEnd();
                }
            }

            @Override
            public void onChangePhone()
            {
                showSberNewPhoneDialog(success, dismiss);
            }

            @Override
            public void onDismiss()
            {
                if (dismiss != null)
                {
                    dismiss.onEnd();
                }
            }
        };

        AppCompatActivity activity = (AppCompatActivity)getContext();
        DialogFragment dialog = new SberConfirmationDialog(listener);
        dialog.setCancelable(false);
        dialog.show(activity.getSupportFragmentManager(), "SBER_CONFIRMATION_DIALOG");
    }

    /**
     * Acts only when the context is an AppCompatActivity; otherwise neither the dialog nor the
     * listener fires. The dismiss listener is called right after show returns, not when the user
     * closes the alert.
     */
    public void showWaitDialog(@Nullable PropertyAnimator.AnimationEndListener dismissListener)
    {

        if (getContext() instanceof AppCompatActivity)
        {
            AppCompatActivity activity = (AppCompatActivity)getContext();
            Locale locale = LocaleManager.getInstance().getLocale();

            // The button label is upper-cased with the locale from LocaleManager rather than the
            // device default.
            String positiveButton = getContext().getString(R.string.spber_pay_phone_confirmation_dialog_wait_btn)
                    .toUpperCase(locale);

            AlertDialogs.Builder builder = new AlertDialogs.Builder(activity);
            builder.setTitle(R.string.spber_pay_phone_confirmation_dialog_wait_title)
                    .setMessage(R.string.spber_pay_phone_confirmation_dialog_wait_msg)
                    .setPositiveButton(positiveButton, null)
                    .setCancelable(true)
                    .show(null);

            if (dismissListener != null)
            {
                dismissListener.onEnd();
            }
        }
    }

    protected void showSberNewPhoneDialog(@Nullable PropertyAnimator.AnimationEndListener success,
            @Nullable PropertyAnimator.AnimationEndListener dismiss)
    {
        SberNewPhoneDialog.Listener listener =
                new SberNewPhoneDialog.Listener()
                {
                    @Override
                    public void onPhoneEntered(String phoneNumber)
                    {
                        // The entered number is first reformatted by ConfigManager and stored as
                        // the order note, so it is already set when success fires.
                        phoneNumber = ConfigManager.getInstance().formatPhone(phoneNumber);
                        PaymentManager.getInstance().setOrderNote(phoneNumber);
                        if (success != null)
                        {
                            success.onEnd();
                        }
                    }

                    @Override
                    public void onDismiss()
                    {
                        if (dismiss != null)
                        {
                            dismiss.onEnd();
                        }
                    }
                };

        AppCompatActivity activity = (AppCompatActivity)getContext();
        SberNewPhoneDialog dialog = new SberNewPhoneDialog(listener);
        dialog.setCancelable(false);
        // The mask from ConfigManager sets the input format the dialog applies to the phone field.
        dialog.setPhoneFormat(ConfigManager.getInstance()
                .getPhoneMask());
        dialog.show(activity.getSupportFragmentManager(), "SBER_NEW_PHONE_DIALOG_DIALOG");
    }
}
