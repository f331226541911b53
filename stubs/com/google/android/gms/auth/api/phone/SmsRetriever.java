package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for the SMS retriever of play-services-auth-api-phone (not served by Maven Central).
 * There is no phone network here: an SMS reaches the phone only through {@link #receiveSms}, which
 * a run calls with the text the server stand-in would have sent. If the app asked to read the next
 * SMS ({@link SmsRetrieverClient#startSmsUserConsent}), receiving one broadcasts
 * SMS_RETRIEVED_ACTION with a consent intent; the consent screen it opens belongs to another app,
 * which answers RESULT_OK with the text (EXTRA_SMS_MESSAGE, which the intent carries) when the user
 * allows it.
 */
public final class SmsRetriever {
    public static final String SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND";
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_CONSENT_INTENT = "com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    static final String ACTION_USER_CONSENT = "com.google.android.gms.auth.api.phone.USER_CONSENT";

    /** The package that asked to read the next SMS, or null. */
    private static String waiting;

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context);
    }

    static synchronized void await(String packageName) {
        waiting = packageName;
    }

    /** The phone receives an SMS: handed to the app that waits for one (once), else kept by no one. */
    public static void receiveSms(Context context, String message) {
        String packageName;
        synchronized (SmsRetriever.class) {
            packageName = waiting;
            waiting = null;
        }
        if (packageName == null) {
            return;
        }
        Intent consent = new Intent(ACTION_USER_CONSENT).putExtra(EXTRA_SMS_MESSAGE, message);
        // Sent as Play services, which holds SEND_PERMISSION, the permission the app's receiver asks of its sender.
        context.sendBroadcast(new Intent(SMS_RETRIEVED_ACTION)
                .setPackage(packageName)
                .putExtra(EXTRA_STATUS, Status.RESULT_SUCCESS)
                .putExtra(EXTRA_CONSENT_INTENT, consent), SEND_PERMISSION);
    }
}
