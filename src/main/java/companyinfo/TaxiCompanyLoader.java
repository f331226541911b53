/*
 * Fetches a service's taxi company and turns the answer into a TaxiCompanyTimestamped. Every
 * failure is raised as an IOException: an unsuccessful HTTP status, a missing body, a "code" other
 * than 0, or a "data" field that is not an object.
 */
package companyinfo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;

import java.io.IOException;

import api.PaymentApiClient;
import retrofit2.Response;

/**
 * Loads a service's taxi company from the server (/api/getTaxiCompany): {"timestamp":N,
 * "taxi_company":{...}}; the timestamp tells whether a stored copy is outdated.
 */
public final class TaxiCompanyLoader {

    private static final Gson GSON = new Gson();

    private TaxiCompanyLoader() {
    }

    public static TaxiCompanyTimestamped load(String vtmKey) throws IOException {
        Response<JsonObject> response = PaymentApiClient.getApi().getTaxiCompany(vtmKey);
        JsonObject body = response.body();
        // The HTTP status is checked first; only after it is the JSON's own "code" read.
        if (!response.isSuccessful() || body == null) {
            throw new IOException("taxi company request failed: HTTP " + response.code());
        }
        // A missing "code" counts as a failure. Its "descr" text, when present, becomes the
        // exception message.
        if (!body.has("code") || body.get("code").getAsInt() != 0) {
            throw new IOException("taxi company request failed: " + (body.has("descr") ? body.get("descr").getAsString() : "no code"));
        }
        JsonElement data = body.get("data");
        if (data == null || !data.isJsonObject()) {
            throw new IOException("taxi company answer without data");
        }
        JsonObject object = data.getAsJsonObject();
        // The company and timestamp sit inside "data". If "taxi_company" is missing or not an
        // object, the result carries a null company.
        TaxiCompany company = object.has("taxi_company") && object.get("taxi_company").isJsonObject()
                ? GSON.fromJson(object.get("taxi_company"), TaxiCompany.class) : null;
        // A missing timestamp gives 0.
        long timestamp = object.has("timestamp") ? object.get("timestamp").getAsLong() : 0L;
        return new TaxiCompanyTimestamped(timestamp, company);
    }
}
