package com.zenrenix.taxophone.provider.taxi_company_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The taxi company behind a service, as /api/getTaxiCompany sends it ("taxi_company"): its name,
 * e-mail, phones (each with its title, e.g. the office or the dispatcher) and messenger chats.
 */
@Keep
public class TaxiCompany {

    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    @SerializedName("phones")
    private List<Phone> phones;
    @SerializedName("chats")
    private ChatsLinks chats;

    public TaxiCompany(String name, String email, List<Phone> phones, ChatsLinks chats) {
        this.name = name;
        this.email = email;
        this.phones = phones;
        this.chats = chats;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    /** Never null. */
    public List<Phone> getPhones() {
        return phones != null ? phones : new ArrayList<>();
    }

    public ChatsLinks getChats() {
        return chats;
    }

    /** One phone of the company and what it is for. */
    @Keep
    public static class Phone {
        @SerializedName("title")
        private String title;
        @SerializedName("phone")
        private String phone;

        public Phone(String title, String phone) {
            this.title = title;
            this.phone = phone;
        }

        public String getTitle() {
            return title;
        }

        public String getPhone() {
            return phone;
        }
    }
}
