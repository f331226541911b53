/*
 * A code-entry field for promo and referral codes. Typed text goes into a subject whose debounced
 * stream asks PromoCodeManager to check the code. The response drives the status, hint and "used"
 * labels, analytics events and the listener callbacks. Errors are matched by their message text to
 * error labels, and checking is then restarted. The initial text and labels come from
 * PromoCodeManager in refreshState, which needs onContentReady to be called, and the checking
 * stream exists only while the view is attached to a window.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity;

import analytics.Analytics;

import app.ui.base.OverscrollDisabledLayout;

import client.ClientManager;

import config.ConfigManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.ErrorLogger;

import promo.PromoCodeManager;

import text.NumberUtils;
import text.SpanUtils;

public class ReferralEditTextView extends OverscrollDisabledLayout {

    /**
     * Tag set on the EditText only while setTextSilently changes the text, so the watcher can tell
     * programmatic changes from typing.
     */
    private static final String TAG_NON_USER_EDITING = "TAG_NON_USER_EDITING";
    /**
     * Compared against CodeResponse.getKind(); any other kind falls to the default branch, which
     * does no work specific to a kind.
     */
    private static final String KIND_PROMO = "promo";
    private static final String KIND_REFFERAL = "referral";
    private static final String KIND_UNKNOWN = "unknown";

    /**
     * Codes shorter than this are never sent to the server, but they still reset the text color.
     */
    private static final int MIN_CODE_LENGTH = 3;

    private ImageView referralIcon;
    private ImageView removeButton;
    private EditText editText;
    private ProgressBar progressBar;
    private TextInputLayout inputLayout;
    private TextView usedView;
    private TextView statusView;
    private TextView hintView;

    /**
     * Kept so that refreshState can reapply the caller's choice after it enables the field for an
     * authorized user.
     */
    private boolean interactionEnabled = true;
    /**
     * Lets programmatic text changes reach the checking stream; cleared as soon as any debounced
     * value passes through it.
     */
    private boolean needToCheckCode;
    /**
     * True means the next successful response may log "on_code_input"; scheduleFlagReset sets it
     * back one second after each log.
     */
    private boolean codeInputLogged = true;

    private CodeAddListener codeAddListener;
    private BonusListener listener;

    /**
     * Cleared, not disposed, on detach, so it can take new subscriptions when the view is attached
     * again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Carries every text value accepted by the watcher, plus pending codes pushed by
     * updateFromState, into the checking stream.
     */
    private final PublishSubject<String> codeSubject = PublishSubject.create();

    public ReferralEditTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Attaching to this layout makes the inflated children part of this view.
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_referral_edit_text, this, true);

        referralIcon = view.findViewById(R.id.referral_icon);
        removeButton = view.findViewById(R.id.referral_remove);
        editText = view.findViewById(R.id.referral_edit);
        progressBar = view.findViewById(R.id.referral_progress);
        inputLayout = view.findViewById(R.id.referral_edit_layout);
        statusView = view.findViewById(R.id.referral_status);
        usedView = view.findViewById(R.id.referral_used);
        hintView = view.findViewById(R.id.referral_hint);

        // These run once at construction; the text watcher is added later, in refreshState, and
        // only for authorized users.
        setupRemoveClick();
        addAllCapsFilter();
        tintIcon();
    }

    @Override
    public void onContentReady() {
        // Clears the previous text and status before refreshState rebuilds both from
        // PromoCodeManager.
        editText.setText("");
        statusView.setText("");
        statusView.setVisibility(GONE);
        refreshState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The checking stream is built anew on each attach because detaching disposes it.
        subscribeCodeCheck();
    }

    @Override
    protected void onDetachedFromWindow() {
        hideKeyboard(editText);

        if (disposables != null) {
            disposables.clear();
        }

        super.onDetachedFromWindow();
    }

    public void setCodeAddListener(final CodeAddListener codeAddListener) {
        this.codeAddListener = codeAddListener;
    }

    /**
     * The value is also stored, because refreshState enables the EditText from this field.
     */
    public void setInteractionEnabled(final boolean interactionEnabled) {
        this.interactionEnabled = interactionEnabled;
        editText.setEnabled(interactionEnabled);
    }

    public void setListener(final BonusListener listener) {
        this.listener = listener;
    }

    public void setNeedToCheckCode(final boolean needToCheckCode) {
        this.needToCheckCode = needToCheckCode;
    }

    private void subscribeCodeCheck() {
        // Example: the user types "AB", pauses, then types "C". "AB" passes the 500 ms debounce,
        // resets the color and clears needToCheckCode, then fails the length filter. "ABC" shows
        // progress and, after 2 s with no newer valid code, is checked. switchMapSingle drops an
        // older request still in flight. The observeOn steps are needed because debounce emits on
        // a background scheduler while the side effects touch views. A failed request ends the
        // whole stream, and handleError builds a new one.
        final Disposable disposable = codeSubject
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onCodeChanged)
                .doOnNext(this::clearNeedToCheck)
                .filter(ReferralEditTextView::isValidLength)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::showProgress)
                .debounce(2000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideProgress)
                .switchMapSingle(this::requestCodeInfo)
                .subscribe(ReferralEditTextView::ignoreResponse, this::handleError);

        disposables.add(disposable);
    }

    /**
     * doOnSuccess runs before map, so onCodeResponse hides progress and logs analytics before
     * processResponse updates the labels and calls the listeners.
     */
    private Single<CodeResponse> requestCodeInfo(final String code) {
        return PromoCodeManager
                .getInstance()
                .checkCode(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::onCodeResponse)
                .map(this::processResponse);
    }

    /**
     * For example, "AB" (2) is dropped and "ABC" (3) passes.
     */
    private static boolean isValidLength(final String code) {
        return code.length() >= MIN_CODE_LENGTH;
    }

    private void onCodeChanged(final String code) {
        resetCodeColor();
    }

    /**
     * A programmatic change allowed by needToCheckCode lets through only the text that next
     * reaches the stream; later silent updates are ignored again.
     */
    private void clearNeedToCheck(final String code) {
        needToCheckCode = false;
    }

    private void showProgress(final String code) {
        progressBar.setVisibility(VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    /**
     * All results are handled in side effects upstream, so the final consumer has nothing left to
     * do.
     */
    private static void ignoreResponse(final CodeResponse response) {
    }

    /**
     * Maps the error message text to a status message; a message that matches none of these
     * strings shows no status but still restarts checking.
     */
    private void handleError(Throwable e) {
        if (e != null && e.getMessage() != null) {
            if (e.getMessage().equals("170")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_170);
            } else if (e.getMessage().equals("171")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_171);
            } else if (e.getMessage().equals("172")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_172);
            } else if (e.getMessage().equals("173")) {
                setClientAlreadyUsedReferralCode(R.string.client_already_used_referral_code_173);
            } else if (e.getMessage().equals("137")) {
                showPromoExpired();
            } else if (e.getMessage().equals("138")) {
                showMaxApplyError();
            } else if (e.getMessage().equals("139")) {
                showMaxApplyForUserError();
            } else if (e.getMessage().equals("168")) {
                showCantUsePromo();
            }
            if (e.getMessage().equals("110")) {
                showWrongCode();
            }
            // the failed stream is terminated, so checking is subscribed again
            subscribeCodeCheck();
        }
        // Runs for every error; only errors with a non-null message restart checking above.
        progressBar.setVisibility(GONE);
        ErrorLogger.getInstance().log(e);
    }

    /**
     * Runs for every successful check, before processResponse; only referral responses get the
     * extra analytics event with the code.
     */
    private void onCodeResponse(CodeResponse response) {
        progressBar.setVisibility(GONE);
        hintView.setText(null);
        hintView.setVisibility(GONE);
        switch (response.getKind()) {
            case KIND_REFFERAL:
                logReferralApply(response);
                break;
            case KIND_PROMO:
            case KIND_UNKNOWN:
            default:
                break;
        }
        logCodeInputOnce();
    }

    /**
     * Called by the timer from scheduleFlagReset to allow the next "on_code_input" log.
     */
    private void resetCodeInputFlag() {
        codeInputLogged = true;
    }

    /**
     * Clearing the text counts as typing, because the tag is null, so an empty string reaches the
     * subject and the watcher hides the status. Both listener callbacks are then fired, applied
     * first and removed second.
     */
    private void onRemoveClick(final View view) {
        editText.setText("");
        PromoCodeManager.getInstance().clearPromoCode();

        if (codeAddListener != null) {
            codeAddListener.onCodeApplied();
        }

        if (codeAddListener != null) {
            codeAddListener.onCodeRemoved();
        }
    }

    /**
     * Example: three responses 300 ms apart log the event only once; a response arriving after the
     * one-second timer has fired logs it again.
     */
    private void logCodeInputOnce() {
        if (codeInputLogged) {
            codeInputLogged = false;
            Analytics.getInstance().logEvent("on_code_input", new Bundle());
            scheduleFlagReset();
        }
    }

    private void logReferralApply(CodeResponse response) {
        final Bundle bundle = new Bundle();
        bundle.putString("referral_code", response.getCode());
        Analytics.getInstance().logEvent("on_ref_code_apply", bundle);
    }

    /**
     * The timer is added to the composite, so detaching before it fires leaves codeInputLogged
     * false until a later attach and log cycle.
     */
    private void scheduleFlagReset() {
        final Completable completable = Completable.timer(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        final Disposable disposable = completable
                .subscribe(this::resetCodeInputFlag, ErrorLogger.getInstance()::log);
        disposables.add(disposable);
    }

    /**
     * Called from refreshState each time it runs for an authorized user.
     */
    private void addTextWatcher() {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // Each edit returns the text to the normal color.
                editText.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Typing always passes; silent updates pass only while needToCheckCode is set.
                if (!isNonUserEditing(editText) || needToCheckCode) {
                    hintView.setVisibility(VISIBLE);
                    String text = s.toString();
                    codeSubject.onNext(text);
                    updateUsedLabel();
                    if (text.isEmpty()) {
                        updateHint();
                    }

                    // The status is compared by its displayed text, so editing hides only these
                    // four errors or an empty field; other messages stay visible until replaced.
                    String label = statusView.getText().toString();
                    if (text.isEmpty() || label.equals(getResources().getString(R.string.code_max_apply_error))
                            || label.equals(getResources().getString(R.string.promocode_valid_date_passed_error))
                            || label.equals(getResources().getString(R.string.code_max_apply_for_user_error))
                            || label.equals(getResources().getString(R.string.fragment_referral_code_wrong_value))) {
                        statusView.setVisibility(GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {

            }
        });
    }

    private void tintIcon() {
        BitmapUtils.setTint(referralIcon, ContextCompat.getColor(getContext(), R.color.accent));
    }

    /**
     * Existing filters from the layout are kept and AllCaps is added, so input is upper-cased. The
     * array from Arrays.asList cannot grow, which is why it is copied into an ArrayList first.
     */
    private void addAllCapsFilter() {
        final List<InputFilter> filterList = new ArrayList<>(Arrays.asList(editText.getFilters()));
        filterList.add(new InputFilter.AllCaps());
        final InputFilter[] newFilter = new InputFilter[filterList.size()];
        filterList.toArray(newFilter);
        editText.setFilters(newFilter);
    }

    /**
     * Checked in priority order: pending code, applied promo, applied referral, none.
     */
    private void updateFromState() {
        final PromoCodeManager state = PromoCodeManager.getInstance();

        if (PromoCodeManager.getInstance().hasPendingPromoCode()) {
            setTextSilently(editText, state.getPendingCode());
            // setTextSilently bypasses the watcher, so the pending code is pushed to the subject
            // here to get it checked.
            codeSubject.onNext(state.getPendingCode());
        } else if (state.isPromoApplied()) {
            setTextSilently(editText, state.getPromoCode());
            PromoCode promo = PromoCodeManager.getInstance().findPromoCode(state.getPromoCode());
            // The value is truncated to int; for example 150.75 shows as 150, and a promo that is
            // not found shows the no-bonus text.
            showPromoBonus(promo != null ? (int) promo.getNumberValue() : 0);
        } else if (state.isReferralCodeApplied()) {
            // An applied referral code that has already been used leaves the field empty, and
            // updateUsedLabel then shows who used it.
            if (state.isReferralCodeUsed()) {
                setTextSilently(editText, "");
                resetCodeColor();
            } else {
                setTextSilently(editText, state.getReferralCode());
                showReferralBonus();
            }
        } else {
            setTextSilently(editText, "");
            resetCodeColor();
        }
    }

    /**
     * The watcher's onTextChanged fires synchronously inside setText, so the tag must be set
     * before the call and removed after it.
     */
    private void setTextSilently(final EditText editText, final String text) {
        editText.setTag(TAG_NON_USER_EDITING);
        editText.setText(text);
        editText.setTag(null);
        editText.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
    }

    /**
     * For unauthorized users the field and all labels are disabled or hidden, and a click on the
     * layout asks for authorization instead.
     */
    private void refreshState() {
        inputLayout.setHint(getResources().getString(R.string.fragment_referral_code_checking_edit_hint));
        if (!ConfigManager.getInstance().isAuthorized()) {
            inputLayout.setOnClickListener(this::onDisabledClick);
            inputLayout.setEnabled(false);
            editText.setEnabled(false);
            statusView.setVisibility(GONE);
            usedView.setVisibility(GONE);
            hintView.setVisibility(GONE);
        } else {
            inputLayout.setEnabled(true);
            editText.setEnabled(interactionEnabled);
            addTextWatcher();
            updateFromState();
            updateUsedLabel();
            updateHint();
        }
    }

    private void setupRemoveClick() {
        removeButton.setOnClickListener(this::onRemoveClick);
    }

    private void onDisabledClick(View v) {
        showMessage(R.string.auth_required);
    }

    /**
     * This and the other red error helpers set the hint INVISIBLE rather than GONE, so it keeps
     * its space below the status.
     */
    private void showCantUsePromo() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.clien_cant_user_promo_codes);
        statusView.setVisibility(VISIBLE);
        hintView.setVisibility(INVISIBLE);
    }

    private void resetCodeColor() {
        editText.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
    }

    /**
     * Shared by the four message codes from handleError that each have their own string resource.
     */
    private void setClientAlreadyUsedReferralCode(final int stringId) {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(stringId);
        statusView.setVisibility(VISIBLE);
        hintView.setVisibility(INVISIBLE);
    }

    private void showMaxApplyError() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.code_max_apply_error);
        statusView.setVisibility(VISIBLE);
        hintView.setVisibility(INVISIBLE);
    }

    private void showMaxApplyForUserError() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.code_max_apply_for_user_error);
        statusView.setVisibility(VISIBLE);
        hintView.setVisibility(INVISIBLE);
    }

    /**
     * Used for promo responses already activated; it differs from showPromoBonus only in its
     * format string and fires the same BonusListener callback.
     */
    private void showPromoBonusActivated(int bonus) {
        statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
        if (bonus > 0) {
            final String promoBonus = String.format(getContext().getString(R.string.code_promo_bonus_present_value), bonus);
            final String value = String.valueOf(bonus);
            // Example: bonus 50 gives value "50", start is its first index in the formatted
            // string, and end is start + 2.
            final int start = promoBonus.indexOf(value);
            final int end = start + value.length();
            statusView.setText(SpanUtils.colorize(promoBonus, start, end, ContextCompat.getColor(getContext(), R.color.vtm_info_text_color)));
        } else {
            statusView.setText(R.string.fragment_referral_code_promo_no_bonus_value);
        }
        statusView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.onBonusShown();
        }
    }

    /**
     * Bonus 0 or less shows the no-bonus text; either way the status becomes visible and the bonus
     * listener is told.
     */
    private void showPromoBonus(int bonus) {
        statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
        if (bonus > 0) {
            final String promoBonus = String.format(getContext().getString(R.string.fragment_referral_code_promo_bonus_value), bonus);
            final String value = String.valueOf(bonus);
            final int start = promoBonus.indexOf(value);
            final int end = start + value.length();
            statusView.setText(SpanUtils.colorize(promoBonus, start, end, ContextCompat.getColor(getContext(), R.color.vtm_info_text_color)));
        } else {
            statusView.setText(R.string.fragment_referral_code_promo_no_bonus_value);
        }
        statusView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.onBonusShown();
        }
    }

    /**
     * Does nothing when the context is not a PermissionsActivity.
     */
    private void showMessage(final int messageId) {
        if (getContext() instanceof PermissionsActivity) {
            ((PermissionsActivity) getContext()).showLayoutMessage(messageId);
        }
    }

    /**
     * Shows the referral bonus only while the manager reports the code unused, and records that
     * the bonus was shown; otherwise it shows the wrong-code error.
     */
    private void showReferralBonus() {
        if (!PromoCodeManager.getInstance().isReferralCodeUsed()) {
            statusView.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
            String valueText = getContext().getString(R.string.code_ref_value_present);
            statusView.setText(String.format(valueText, PromoCodeManager.getInstance().getReferralBonus()));
            statusView.setVisibility(VISIBLE);

            if (listener != null) {
                listener.onBonusShown();
            }

            final PromoCodeManager promoCodeManager = PromoCodeManager.getInstance();
            promoCodeManager.setReferralBonusShown(true);
        } else {
            showWrongCode();
        }
    }

    /**
     * The message names the referral code owner from the manager.
     */
    private void showRefCodeUsed() {
        String refCodeUsedByAlias = getContext().getString(R.string.fragment_referral_code_ref_used, PromoCodeManager.getInstance().getReferralCodeOwner());
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(refCodeUsedByAlias);
        statusView.setVisibility(VISIBLE);
        hintView.setVisibility(INVISIBLE);
    }

    private void showPromoExpired() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.promocode_valid_date_passed_error);
        statusView.setVisibility(VISIBLE);
        hintView.setVisibility(INVISIBLE);
    }

    private void showWrongCode() {
        statusView.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));
        statusView.setText(R.string.fragment_referral_code_wrong_value);
        statusView.setVisibility(VISIBLE);
        hintView.setVisibility(INVISIBLE);
    }

    /**
     * With an empty field, the hint comes from PromoCodeManager and is hidden when it has no text.
     * With a code entered, it shows the client's maximum bonus, if one is set and in use.
     */
    private void updateHint() {
        if (TextUtils.isEmpty(editText.getText())) {
            String hintText = PromoCodeManager.getInstance().getHint();
            hintView.setText(hintText);
            hintView.setVisibility(TextUtils.isEmpty(hintText) ? GONE : VISIBLE);
        } else {
            ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

            if (clientInfo == null) {
                hintView.setVisibility(GONE);
                return;
            }
            double bonusMax = clientInfo.getBonusMax();

            if (bonusMax > 0 && clientInfo.useBonusMax()) {
                String bonusMaxText = formatBonusMax(R.string.activity_balance_bonus_max, bonusMax);
                String bonusMaxFormatted = String.format(bonusMaxText, bonusMax);
                // Every comma in the formatted text becomes a dot, so a number formatted with a
                // decimal comma can still be found by formatBonusValue's dotted string.
                String text = bonusMaxFormatted.replace(",", ".");

                int bonusMaxInt = (int) bonusMax;
                double bonusMaxFractionPart = bonusMax - bonusMaxInt;

                // The span length comes from the integer part: for bonusMax 25.0 it searches "25"
                // and colors 2 characters.
                int startIndex = text.indexOf(formatBonusValue(bonusMax, bonusMaxFractionPart));
                int endIndex = startIndex + String.valueOf(bonusMaxInt).length();

                Spannable spannableText = SpanUtils.colorize(
                        text, startIndex, endIndex, ContextCompat.getColor(getContext(), R.color.settings_text_color)
                );

                hintView.setText(spannableText);
                hintView.setVisibility(VISIBLE);
            } else {
                hintView.setVisibility(GONE);
            }
        }
    }

    /**
     * The "used by" label shows only when the field is empty and the manager reports the referral
     * code as used.
     */
    private void updateUsedLabel() {
        if (TextUtils.isEmpty(editText.getText())) {
            final String usedByAlias = getContext().getString(R.string.fragment_referral_code_ref_used, PromoCodeManager.getInstance().getReferralCodeOwner());

            usedView.setText(usedByAlias);
            usedView.setVisibility(PromoCodeManager.getInstance().isReferralCodeUsed() ? VISIBLE : GONE);
        } else {
            usedView.setVisibility(GONE);
        }
    }

    /**
     * Builds a format pattern in two passes: the resource's placeholder is first filled with a
     * spec such as "%.2f", its digit count taken from NumberUtils.getFractionDigits, and
     * updateHint then formats bonusMax with the result.
     */
    private String formatBonusMax(int stringId, double bonusMax) {
        String text = getResources().getString(stringId);
        return String.format(text, "%." + NumberUtils.getFractionDigits((float) bonusMax) + "f");
    }

    /**
     * Whole numbers drop the fraction, so 25.0 gives "25"; others use Double.toString, so 12.5
     * gives "12.5".
     */
    private String formatBonusValue(double bonusMax, double bonusMaxFractionPart) {
        return bonusMaxFractionPart == 0 ? String.valueOf((int) bonusMax) : String.valueOf(bonusMax);
    }

    private static boolean isNonUserEditing(final EditText editText) {
        return editText != null && editText.getTag() != null && editText.getTag().equals(TAG_NON_USER_EDITING);
    }

    /**
     * A null response is returned unchanged with no UI changes. Otherwise the kind picks the
     * message and the callbacks, and the steps after the switch run for every non-null response.
     */
    private CodeResponse processResponse(CodeResponse response) {
        if (response != null) {
            switch (response.getKind()) {
                case KIND_REFFERAL:
                    final ClientInfo client = ClientManager.getInstance().getClientInfo();
                    // A missing ClientInfo counts as not used, so the bonus path is taken.
                    boolean isReferralCodeUsed = client != null && client.isRefCodeFromUsersUsed();

                    if (isReferralCodeUsed) {
                        showRefCodeUsed();
                    } else {
                        Analytics.getInstance().logReferralCodeApplied();
                        showReferralBonus();

                        // Both callbacks fire in this order, matching onRemoveClick.
                        if (codeAddListener != null) {
                            codeAddListener.onCodeApplied();
                        }

                        if (codeAddListener != null) {
                            codeAddListener.onCodeRemoved();
                        }

                        updateHint();
                    }
                    break;
                case KIND_PROMO:
                    // An already activated promo only shows its bonus: no listener callbacks,
                    // analytics or hint update.
                    if (response.isActivated()) {
                        showPromoBonusActivated(response.getBonus());
                    } else {
                        if (codeAddListener != null) {
                            codeAddListener.onCodeRemoved();
                        }

                        showPromoBonus(response.getBonus());
                        Analytics.getInstance().logEvent("on_promo_code_enter", new Bundle());
                        Analytics.getInstance().logPromoCodeApplied();

                        if (codeAddListener != null) {
                            codeAddListener.onCodeApplied();
                        }

                        if (response.getBonus() > 0) {
                            updateHint();
                        }
                    }
                    break;
                case KIND_UNKNOWN:
                    showWrongCode();
                    break;
                default:
                    break;
            }

            // Overrides the visibility set above, so a field cleared while the request was running
            // ends with the status hidden.
            statusView.setVisibility(TextUtils.isEmpty(editText.getText()) ? GONE : VISIBLE);
            // Runs for unknown codes too, so every checked code clears the stored promo code and
            // asks for a reload.
            ConfigManager.getInstance().clearPromoCode();
            ConfigManager.getInstance().setReloadRequired(true);
        }
        return response;
    }

    /**
     * Called each time a promo or referral bonus message is shown.
     */
    public interface BonusListener {
        void onBonusShown();
    }

    /**
     * Both methods are called after a code is removed and after a referral or new promo code is
     * accepted; the order of the calls differs between these paths.
     */
    public interface CodeAddListener {

        void onCodeRemoved();

        void onCodeApplied();
    }

}
