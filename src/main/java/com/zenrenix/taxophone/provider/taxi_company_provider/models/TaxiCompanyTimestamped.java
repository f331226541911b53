package com.zenrenix.taxophone.provider.taxi_company_provider.models;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

/**
 * The taxi company's info as the server sent it, with the service's info timestamp it belongs to:
 * it is outdated once the service announces another timestamp (VtmInfo.getTaxiInfoTimestamp).
 */
public class TaxiCompanyTimestamped extends CacheableData {
    @SerializedName("timestamp")
    private long timestamp;
    @SerializedName("taxi_company")
    private TaxiCompany taxiCompany;

    public TaxiCompanyTimestamped(long timestamp, TaxiCompany taxiCompany) {
        this.timestamp = timestamp;
        this.taxiCompany = taxiCompany;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public TaxiCompany getTaxiCompany() {
        return taxiCompany;
    }
}
