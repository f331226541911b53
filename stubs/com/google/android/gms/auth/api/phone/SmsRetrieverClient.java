package com.google.android.gms.auth.api.phone;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in: see {@link SmsRetriever}. Any sender is taken (the stand-in has no sender numbers). */
public class SmsRetrieverClient {
    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context;
    }

    /** The next SMS the phone receives is offered to this app, with the user's consent. */
    public Task<Void> startSmsUserConsent(String senderPhoneNumber) {
        SmsRetriever.await(context.getPackageName());
        return Tasks.forResult(null);
    }
}
