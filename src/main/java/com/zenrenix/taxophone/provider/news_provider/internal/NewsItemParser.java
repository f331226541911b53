package com.zenrenix.taxophone.provider.news_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Reads the news answer {"data":{"version":N,"items":[{...}]}}: each item has "id", "header",
 * "body", "create_time" and "valid_date" (seconds since 1970, valid_date may be absent),
 * "is_action", "picture_url" and "version".
 */
public class NewsItemParser {

    private final Gson gson = new Gson();

    /** The answer's items, tagged with the city they were loaded for; null without an item list. */
    public List parseItems(JsonObject json, String city) {
        JsonElement data = json == null ? null : json.get("data");
        if (data == null || !data.isJsonObject()) {
            return null;
        }
        JsonElement items = data.getAsJsonObject().get("items");
        if (items == null || !items.isJsonArray()) {
            return null;
        }
        List<NewsItem> result = new ArrayList<>();
        for (JsonElement element : (JsonArray) items) {
            if (!element.isJsonObject()) {
                continue;
            }
            Map<String, Object> map = gson.fromJson(element, new TypeToken<Map<String, Object>>() {}.getType());
            NewsItem item = mapToItem(map);
            if (item != null) {
                item.setVtmKey(city);
                result.add(item);
            }
        }
        return result;
    }

    /** One item from its fields; null for an item without an id. */
    public NewsItem mapToItem(Map data) {
        if (data == null || !(data.get("id") instanceof Number)) {
            return null;
        }
        NewsItem item = new NewsItem();
        item.setItemId(((Number) data.get("id")).longValue());
        item.setHeader(string(data.get("header")));
        item.setBody(string(data.get("body")));
        item.createTime = date(data.get("create_time"));
        item.validDate = date(data.get("valid_date"));
        item.setAction(Boolean.TRUE.equals(data.get("is_action")));
        item.setPictureUrl(string(data.get("picture_url")));
        Object version = data.get("version");
        item.setVersion(version instanceof Number ? ((Number) version).intValue() : null);
        item.setWasRead(false);
        return item;
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    private static Date date(Object value) {
        return value instanceof Number ? new Date(((Number) value).longValue() * 1000L) : null;
    }
}
