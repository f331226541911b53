/*
 * Opens an email client addressed to one recipient and reports failures to onError as a string
 * resource id.
 */
package text;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;

import com.zenrenix.taxophone.R;

import kotlin.jvm.functions.Function1;

import logging.ErrorLogger;

/** Отправка электронного письма
 */
public final class EmailSender {

    public static final EmailSender INSTANCE = new EmailSender();

    private EmailSender() { }

    public final void sendEmail(Context context, String emailAddress, Function1 onError) {
        // A missing address or context is reported as a format error, and no intent is started.
        if(emailAddress == null || emailAddress.length() == 0 || context == null) {
            if(onError != null) { onError.invoke(R.string.email_address_format_error); }
            return;
        }

        try {
            // ACTION_SENDTO with a mailto: URI limits the choice to email apps; the address
            // travels in EXTRA_EMAIL rather than in the URI.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});

            context.startActivity(intent);
        } catch (ParseException e) {
            ErrorLogger.getInstance().log(e);
            if(onError != null) {
                onError.invoke(R.string.email_address_format_error);
            }
        } catch (ActivityNotFoundException e) {
            ErrorLogger.getInstance().log(e);
            if(onError != null) {
                onError.invoke(R.string.activity_taxi_company_no_email_client);
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().log(e);
            if(onError != null) {
                onError.invoke(R.string.dialog_about_unable_to_cancel_order_title);
            }
        }
    }
}
