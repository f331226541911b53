package com.zenrenix.taxophone.provider.news_provider.models;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.Date;

/**
 * One news entry or promotion ("action") of a service, as the server sends it and as the News
 * table keeps it: the server's id (itemId) and version, texts, picture, dates, and the client's
 * read mark. Rows are scoped by the service key (vtmKey) they were loaded for.
 */
@Keep
public class NewsItem implements Serializable {

    private Integer id;
    private Long itemId;
    private String header;
    private String body;
    public Date createTime;
    public Date validDate;
    private boolean wasRead;
    private String vtmKey;
    private boolean action;
    private String pictureUrl;
    private Integer version;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getValidDate() {
        return validDate;
    }

    public boolean isWasRead() {
        return wasRead;
    }

    public void setWasRead(boolean wasRead) {
        this.wasRead = wasRead;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    /** True for a promotion, false for a plain news entry. */
    public boolean isAction() {
        return action;
    }

    public void setAction(boolean action) {
        this.action = action;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /** Still shown: no end date, or the end date is not past. */
    public boolean isValid(Date now) {
        return validDate == null || !validDate.before(now);
    }
}
