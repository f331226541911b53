package com.zenrenix.taxophone.provider.news_provider.internal;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import java.io.IOException;
import java.util.List;

import api.PaymentApiClient;
import retrofit2.Response;

/**
 * Loads a city's news from the taxi server (/api/getNews) and finds loaded entries among the
 * stored ones.
 */
public class NewsLoader {

    /** The whole answer {"code":0,"descr":...,"data":{...}}; a failed request or error code throws. */
    public JsonObject fetchNews(String city) throws IOException {
        Response<JsonObject> response = PaymentApiClient.getApi().getNews(city);
        JsonObject body = response.body();
        if (!response.isSuccessful() || body == null) {
            throw new IOException("news request failed: HTTP " + response.code());
        }
        int code = body.has("code") ? body.get("code").getAsInt() : -1;
        if (code != 0) {
            throw new IOException("news request failed: " + (body.has("descr") ? body.get("descr").getAsString() : code));
        }
        return body;
    }

    /** The stored entry with the server id, or null. */
    public NewsItem findItemByNewsId(List items, long itemId) {
        if (items == null) {
            return null;
        }
        for (Object o : items) {
            NewsItem item = (NewsItem) o;
            if (item != null && item.getItemId() != null && item.getItemId() == itemId) {
                return item;
            }
        }
        return null;
    }
}
