package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import sf.DialogHelper;

/**
 * The app's plain alert: a title, a message and up to three buttons, each with its own action,
 * shown as a dialog fragment. Made with {@link Builder}:
 * <pre>
 * new AlertDialogs.Builder(activity)
 *         .setTitle(R.string.title).setMessage(R.string.msg)
 *         .setPositiveButton(R.string.ok, this::onOk)
 *         .setCancelable(true)
 *         .show(AlertDialogs.Builder.defaultStyle());
 * </pre>
 */
public class AlertDialogs extends DialogHelper {

    /** Tag of an alert shown without a tag of its own. */
    private static final String DEFAULT_TAG = "dialogs.AlertDialogs";

    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private CharSequence neutralText;
    @Nullable private Runnable positiveAction;
    @Nullable private Runnable negativeAction;
    @Nullable private Runnable neutralAction;
    @Nullable private Runnable cancelAction;
    @Nullable private Runnable dismissAction;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        if (title != null) builder.setTitle(title);
        if (message != null) builder.setMessage(message);
        if (positiveText != null) builder.setPositiveButton(positiveText, (d, which) -> run(positiveAction));
        if (negativeText != null) builder.setNegativeButton(negativeText, (d, which) -> run(negativeAction));
        if (neutralText != null) builder.setNeutralButton(neutralText, (d, which) -> run(neutralAction));
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(isCancelable());
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        run(cancelAction);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        run(dismissAction);
    }

    private static void run(@Nullable Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /** Collects an alert's texts, buttons and actions, then builds or shows it. */
    public static class Builder {

        private final FragmentActivity activity;
        private final AlertDialogs dialog = new AlertDialogs();
        private boolean cancelable = true;

        public Builder(@NonNull FragmentActivity activity) {
            this.activity = activity;
        }

        /** The tag alerts are shown under when the screen has no tag of its own for them. */
        public static String defaultStyle() {
            return DEFAULT_TAG;
        }

        public Builder setTitle(@StringRes int title) {
            dialog.title = activity.getText(title);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            dialog.title = title;
            return this;
        }

        public Builder setMessage(@StringRes int message) {
            dialog.message = activity.getText(message);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            dialog.message = message;
            return this;
        }

        /** The main button; its action (may be null) runs when it is pressed, then the alert closes. */
        public Builder setPositiveButton(@StringRes int text, @Nullable Runnable action) {
            return setPositiveButton(activity.getText(text), action);
        }

        public Builder setPositiveButton(CharSequence text, @Nullable Runnable action) {
            dialog.positiveText = text;
            dialog.positiveAction = action;
            return this;
        }

        public Builder setNegativeButton(@StringRes int text, @Nullable Runnable action) {
            return setNegativeButton(activity.getText(text), action);
        }

        public Builder setNegativeButton(CharSequence text, @Nullable Runnable action) {
            dialog.negativeText = text;
            dialog.negativeAction = action;
            return this;
        }

        public Builder setNeutralButton(@StringRes int text, @Nullable Runnable action) {
            return setNeutralButton(activity.getText(text), action);
        }

        public Builder setNeutralButton(CharSequence text, @Nullable Runnable action) {
            dialog.neutralText = text;
            dialog.neutralAction = action;
            return this;
        }

        /** Whether back or a touch outside closes the alert (then the cancel action runs). */
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Runs when the alert is closed with back or a touch outside. */
        public Builder setOnCancelListener(@Nullable Runnable action) {
            dialog.cancelAction = action;
            return this;
        }

        /** Runs whenever the alert closes, whichever way. */
        public Builder setOnDismissListener(@Nullable Runnable action) {
            dialog.dismissAction = action;
            return this;
        }

        /** The alert, not shown yet; it is to be shown under the tag (null: the default tag). */
        public AlertDialogs build(@Nullable String tag) {
            dialog.setCancelable(cancelable);
            dialog.setDialogTag(tag != null ? tag : DEFAULT_TAG);
            return dialog;
        }

        /**
         * Shows the alert under the tag (null: the default tag). Nothing is shown once the screen's
         * state is saved (it is going away).
         */
        public AlertDialogs show(@Nullable String tag) {
            AlertDialogs alert = build(tag);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            if (!fragmentManager.isStateSaved()) {
                alert.show(fragmentManager, alert.getDialogTag());
            }
            return alert;
        }
    }
}
