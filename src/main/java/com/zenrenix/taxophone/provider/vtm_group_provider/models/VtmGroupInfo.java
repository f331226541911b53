/*
 * Holds a group of VtmInfo entries read through Gson from the "tm_keys" array, along with a title
 * exposed through ITitled, a limited-mode flag and an Options block. getVtmList hands out the
 * stored list itself, so a caller that changes it changes this object.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.utils.ITitled;

import java.util.ArrayList;

@Keep
public class VtmGroupInfo implements ITitled {

    @SerializedName("title")
    private String title;
    @SerializedName("tm_keys")
    private ArrayList<VtmInfo> vtmList;
    @SerializedName("can_use_limited_mode")
    private boolean canUseLimitedMode;
    @SerializedName("options")
    private Options options;

    /**
     * Analytics settings filled only by Gson: there are no setters, and the key string is returned
     * as stored.
     */
    @Keep
    public static class Options {
        @SerializedName("use_yandex_metrika")
        private boolean useYandexMetric;
        @SerializedName("yandex_metrika_api_key")
        private String yandexMetricApiKey;

        public String getYandexMetricApiKey() {
            return yandexMetricApiKey;
        }

        public boolean isUseYandexMetric() {
            return useYandexMetric;
        }
    }

    @Override
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<VtmInfo> getVtmList() {
        return vtmList;
    }
    public void setVtmList(ArrayList<VtmInfo> vtmList) {
        this.vtmList = vtmList;
    }

    public boolean isCanUseLimitedMode() {
        return canUseLimitedMode;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }
}
