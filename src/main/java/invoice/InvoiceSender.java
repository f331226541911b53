/*
 * Sends an invoice to the payment API. It checks the parameter, serialises it with Gson into a
 * JsonObject and posts it with the key from ConfigManager. It returns true only when the
 * response's "code" is 0 and throws InvoiceRejectedException when the code is 162. An unsuccessful
 * response or a missing body gives false, and a code field that cannot be read is logged and also
 * gives false.
 */
package invoice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.payment_provider.models.CreateInvoiceParam;

import config.ConfigManager;

import api.PaymentApiClient;

import logging.ErrorLogger;

import retrofit2.Response;

/**
 * Отвечает за комуникацию с платежной системой
 */
public abstract class InvoiceSender {

    public static boolean createInvoice(CreateInvoiceParam request) throws Exception {
        if (request == null) {
            throw new Exception("Request param can't be null");
        }

        if (!request.isValid()) {
            throw new Exception("Request param can't be empty");
        }

        String priviTec = ConfigManager.getInstance().getPriviTec();
        // Gson turns the request into a string first, then JsonParser reads it back as the
        // JsonObject body that the API call takes.
        JsonObject body = JsonParser.parseString((new Gson()).toJson(request)).getAsJsonObject();
        Response<JsonObject> response = PaymentApiClient.getApi().createInvoice(priviTec, body);
        if (response == null || !response.isSuccessful() || response.body() == null) {
            return false;
        }
        JsonObject responseString = response.body();

        try {
            int errorCode = responseString.get("code").getAsInt();

            // Code 162 is raised as its own exception so callers can tell a rejection apart from
            // other nonzero codes, which return false.
            if (errorCode == 162) {
                throw new InvoiceRejectedException();
            }
            return errorCode == 0;
        } catch (JsonParseException | IllegalStateException exception) {
            ErrorLogger.getInstance().log(exception);
        }
        return false;
    }

    /**
     * Carries no message and is thrown only for code 162.
     */
    public static class InvoiceRejectedException extends Exception {
    }
}
