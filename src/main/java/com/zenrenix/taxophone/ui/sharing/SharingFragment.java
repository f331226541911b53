/*
 * onAttach gets the four managers from their singletons. onViewCreated finds the four text lines,
 * icon, action button and share view, fades the icon in and runs the one action that was waiting
 * for the view. Each click handler it is given is wrapped by counted, so the tap is logged to the
 * analytics before the handler runs; a null handler, or a disabled action, removes the click
 * listener.
 */
package com.zenrenix.taxophone.ui.sharing;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import actions.Action;
import analytics.Analytics;
import app.sharing.SharingFragmentInjector;
import app.sharing.SharingView;
import callbacks.Callback;
import logging.ErrorLogger;
import payment.PaymentManager;
import promo.PromoCodeManager;

/**
 * The sharing screen's view: the service icon, four lines of text and the share action. Its
 * managers are set on attach (SharingFragmentInjector); share taps are counted in the analytics.
 */
public class SharingFragment extends Fragment implements SharingView {

    /**
     * SharingActivity reads paymentManager and promoCodeManager right after commitNow, so they
     * must be in place by the end of onAttach.
     */
    public Analytics analytics;
    public ErrorLogger errorLogger;
    public PaymentManager paymentManager;
    public PromoCodeManager promoCodeManager;

    private TextView[] lines;
    private ImageView iconView;
    private Button actionButton;
    private View shareView;
    /**
     * Only one waiting action is kept; a second whenViewReady before the view exists replaces the
     * first.
     */
    @Nullable
    private Runnable onViewReady;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        SharingFragmentInjector.injectAnalytics(this, Analytics.getInstance());
        SharingFragmentInjector.injectErrorLogger(this, ErrorLogger.getInstance());
        SharingFragmentInjector.injectPaymentManager(this, PaymentManager.getInstance());
        SharingFragmentInjector.injectPromoCodeManager(this, PromoCodeManager.getInstance());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sharing, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lines = new TextView[] {
                view.findViewById(R.id.sharing_line_1),
                view.findViewById(R.id.sharing_line_2),
                view.findViewById(R.id.sharing_line_3),
                view.findViewById(R.id.sharing_line_4)};
        iconView = view.findViewById(R.id.sharing_icon);
        actionButton = view.findViewById(R.id.sharing_action);
        shareView = view.findViewById(R.id.sharing_share);
        // The icon starts transparent in loadIcon and fades to full opacity over 200 ms.
        loadIcon(iconView, () -> iconView.animate().alpha(1f).setDuration(200).start());
        // Cleared after running so it does not run again if the view is made a second time.
        if (onViewReady != null) {
            onViewReady.run();
            onViewReady = null;
        }
    }

    /** Runs the action once the view is made (at once when it is). */
    void whenViewReady(Runnable action) {
        // lines is set only in onViewCreated, so non-null means the view has been made.
        if (lines != null) {
            action.run();
        } else {
            onViewReady = action;
        }
    }

    private Callback counted(String event, Callback handler) {
        return () -> {
            // The event goes out with an empty Bundle, before the handler runs.
            analytics.logEvent(event, new Bundle());
            handler.invoke();
        };
    }

    @Override
    public void setShareClickHandler(Callback handler) {
        shareView.setOnClickListener(handler != null ? v -> counted("on_sharing_share_click", handler).invoke() : null);
    }

    /** The service's icon, faded in; the action runs once it is in place. */
    @Override
    public void loadIcon(ImageView view, Action action) {
        view.setAlpha(0f);
        try {
            view.setImageDrawable(BitmapUtils.getDrawable(requireContext(), R.drawable.ic_share_trip));
        } catch (RuntimeException e) {
            errorLogger.log(e);
        }
        if (action != null) {
            action.call();
        }
    }

    private void setLine(int index, String value) {
        lines[index].setText(value);
        // Empty or null text hides the line; setFourLineValue(null) removes the fourth line from
        // the layout.
        lines[index].setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setFirstLineValue(String str) {
        setLine(0, str);
    }

    @Override
    public void setSecondLineValue(String str) {
        setLine(1, str);
    }

    @Override
    public void setThirdLineValue(String str) {
        setLine(2, str);
    }

    @Override
    public void setFourLineValue(String str) {
        setLine(3, str);
    }

    @Override
    public void setActionEnabled(boolean enabled, Callback shareFunction) {
        actionButton.setEnabled(enabled);
        // setActionLine also sets this listener without checking enabled, so whichever of the two
        // is called last decides it. The presenter calls setActionLine first, so with no code the
        // button ends up disabled and without a listener.
        actionButton.setOnClickListener(enabled && shareFunction != null
                ? v -> counted("on_sharing_action_click", shareFunction).invoke() : null);
    }

    @Override
    public void setActionLine(String str, Callback shareFunction) {
        actionButton.setText(str);
        actionButton.setOnClickListener(shareFunction != null
                ? v -> counted("on_sharing_action_click", shareFunction).invoke() : null);
    }
}
