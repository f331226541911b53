/*
 * Holds one client account as Gson reads it from the server's JSON. Each field is filled from the
 * key named in its SerializedName, and a key missing from the answer leaves the field false, 0 or
 * null. Most getters return fields as they are; the client type and dispatcher phone replace a
 * missing value with a default. Identity is the account id alone, so a reloaded profile matches
 * the account held before. CrewTypeProvider reads the crew group filter and the special-transport
 * flag from here to choose which crew groups the client sees.
 */
package com.zenrenix.taxophone.provider.client_info_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A client account of the signed-in user as the taxi server describes it ("clients" in the
 * client profile answer): the person's own account, a company (entity) account or a family
 * account, with its balances and what it may use.
 */
@Keep
public class ClientInfo {

    /** The kind of account: "individual" or "entity" on the wire. */
    @Keep
    public enum ClientType {
        /**
         * A missing key, or a value that matches neither name, leaves clientType null, and the
         * checks below treat null as individual.
         */
        @SerializedName("individual")
        INDIVIDUAL,
        @SerializedName("entity")
        ENTITY
    }

    /** A member of a family or company account. */
    @Keep
    public static class Employee {
        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;
        @SerializedName("phone")
        private String phone;

        /**
         * Employee fields also stay at 0 or null for keys the answer leaves out.
         */
        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }
    }

    /**
     * This is the only field that equals and hashCode use.
     */
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    /**
     * The field is kept raw so that isIndividualClientType and isEntityClientType can see a
     * missing type, while getClientType replaces it with the default.
     */
    @SerializedName("client_type")
    private ClientType clientType;
    @SerializedName("payment_gate_owner_id")
    private String paymentGateOwnerId;
    @SerializedName("is_personal_account")
    private boolean personalAccount;
    @SerializedName("is_family_account_for_simple_user")
    private boolean familyAccountForSimpleUser;
    @SerializedName("is_family_account_for_super_user")
    private boolean familyAccountForSuperUser;
    @SerializedName("family_account_use_bonus")
    private boolean familyAccountUseBonus;
    @SerializedName("family_account_use_cashless")
    private boolean familyAccountUseCashless;
    @SerializedName("family_account_use_bank_card")
    private boolean familyAccountUseBankCard;
    /**
     * Null when the key is absent; hasEmployees treats null and an empty list alike.
     */
    @SerializedName("employees")
    private List<Employee> employees;
    @SerializedName("can_use_auction_orders")
    private boolean canUseAuctionOrders;
    @SerializedName("taxophone_can_view_balance")
    private boolean taxophoneCanViewBalance;
    /**
     * When false, CrewTypeProvider.filterCrewTypes drops every special-transport group unless it
     * is asked to show all groups.
     */
    @SerializedName("can_use_jalda_to")
    private boolean canUseJaldaTo;
    @SerializedName("use_cashless_account")
    private boolean useCashlessAccount;
    @SerializedName("use_cashless_account_history")
    private boolean useCashlessAccountHistory;
    @SerializedName("use_bonus_account_history")
    private boolean useBonusAccountHistory;
    @SerializedName("use_route_transport")
    private boolean useRouteTransport;
    @SerializedName("cash_denied")
    private boolean cashDenied;
    @SerializedName("use_combined_orders")
    private boolean useCombinedOrders;
    /**
     * CrewTypeProvider applies crewGroupsFilter only when this is true, and a null or empty filter
     * then still lets every group through.
     */
    @SerializedName("use_crew_groups_filter")
    private boolean useCrewGroupsFilter;
    /**
     * These are crew group ids, compared with CrewType.getCrewTypeId. Special-transport groups are
     * kept whether or not they are listed, and only canUseJaldaTo decides about them.
     */
    @SerializedName("crew_groups_filter")
    private List<Integer> crewGroupsFilter;
    @SerializedName("crew_order_bundle_type_filter")
    private List<Integer> crewOrderBundleTypeFilter;
    @SerializedName("default_crew_group")
    private int defaultCrewGroup;
    @SerializedName("can_use_referral_codes")
    private boolean canUseReferralCodes;
    @SerializedName("can_use_promo_codes")
    private boolean canUsePromoCodes;
    @SerializedName("can_refill_balance_by_bank_card")
    private boolean canRefillBalanceByBankCard;
    @SerializedName("ref_code_for_sharing")
    private String refCodeForSharing;
    /**
     * Both referral codes stay null when absent, and their getters return that null unchanged,
     * unlike getDispatcherPhone.
     */
    @SerializedName("ref_code_from_users")
    private String refCodeFromUsers;
    @SerializedName("ref_code_from_users_used")
    private boolean refCodeFromUsersUsed;
    /**
     * Balances and limits are plain doubles, so an absent key reads as 0 and cannot be told apart
     * from a real zero.
     */
    @SerializedName("cashless_value")
    private double cashlessValue;
    @SerializedName("cashless_left")
    private double cashlessLeft;
    @SerializedName("use_cashless_left")
    private boolean useCashlessLeft;
    @SerializedName("use_cashless_min_limit")
    private boolean useCashlessMinLimit;
    @SerializedName("use_cashless_by_default")
    private boolean useCashlessByDefault;
    @SerializedName("bonus_value")
    private double bonusValue;
    @SerializedName("bonus_max")
    private double bonusMax;
    @SerializedName("bonus_max_value")
    private double bonusMaxValue;
    @SerializedName("use_bonus_max")
    private boolean useBonusMax;
    @SerializedName("bonus_left")
    private double bonusLeft;
    @SerializedName("bonus_left_value")
    private double bonusLeftValue;
    @SerializedName("use_bonus_left")
    private boolean useBonusLeft;
    @SerializedName("use_bonus_sum_rounding")
    private boolean useBonusSumRounding;
    /**
     * Reads as 0 when absent, even if useBonusSumRounding is true.
     */
    @SerializedName("bonus_sum_rounding")
    private double bonusSumRounding;
    @SerializedName("can_work_with_bonuses")
    private boolean canWorkWithBonuses;
    @SerializedName("is_uncreated_user")
    private boolean uncreatedUser;
    @SerializedName("dispatcher_phone")
    private String dispatcherPhone;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public ClientType getClientType() {
        // Unlike the field, this never returns null: a missing type comes back as INDIVIDUAL, the
        // same answer isIndividualClientType gives.
        return clientType != null ? clientType : ClientType.INDIVIDUAL;
    }

    public String getPaymentGateOwnerId() {
        return paymentGateOwnerId;
    }

    public boolean isPersonalAccount() {
        return personalAccount;
    }

    public boolean isFamilyAccountForSimpleUser() {
        return familyAccountForSimpleUser;
    }

    public boolean isFamilyAccountForSuperUser() {
        return familyAccountForSuperUser;
    }

    public boolean isFamilyAccountUseBonus() {
        return familyAccountUseBonus;
    }

    public boolean isFamilyAccountUseCashless() {
        return familyAccountUseCashless;
    }

    public boolean isFamilyAccountUseBankCard() {
        return familyAccountUseBankCard;
    }

    /**
     * FakeClientInfo overrides this to follow the auction feature flag instead of this field.
     */
    public boolean canUseAuctionOrders() {
        return canUseAuctionOrders;
    }

    public boolean isTaxophoneCanViewBalance() {
        return taxophoneCanViewBalance;
    }

    public boolean isCanUseJaldaTo() {
        return canUseJaldaTo;
    }

    public boolean isUseCashlessAccount() {
        return useCashlessAccount;
    }

    public boolean isUseCashlessAccountHistory() {
        return useCashlessAccountHistory;
    }

    public boolean isUseBonusAccountHistory() {
        return useBonusAccountHistory;
    }

    public boolean isUseRouteTransport() {
        return useRouteTransport;
    }

    public boolean isCashDenied() {
        return cashDenied;
    }

    public boolean isUseCombinedOrders() {
        return useCombinedOrders;
    }

    public boolean isUseCrewGroupsFilter() {
        return useCrewGroupsFilter;
    }

    /**
     * May return null even when isUseCrewGroupsFilter is true; CrewTypeProvider checks for null
     * and empty before it filters.
     */
    public List<Integer> getCrewGroupsFilter() {
        return crewGroupsFilter;
    }

    /**
     * Also null when the key is absent.
     */
    public List<Integer> getCrewOrderBundleTypeFilter() {
        return crewOrderBundleTypeFilter;
    }

    public int getDefaultCrewGroup() {
        return defaultCrewGroup;
    }

    public boolean isCanUseReferralCodes() {
        return canUseReferralCodes;
    }

    public boolean isCanUsePromoCodes() {
        return canUsePromoCodes;
    }

    public boolean isCanRefillBalanceByBankCard() {
        return canRefillBalanceByBankCard;
    }

    public String getRefCodeForSharing() {
        return refCodeForSharing;
    }

    public String getRefCodeFromUsers() {
        return refCodeFromUsers;
    }

    public boolean isRefCodeFromUsersUsed() {
        return refCodeFromUsersUsed;
    }

    public double getCashlessValue() {
        return cashlessValue;
    }

    public double getCashlessLeft() {
        return cashlessLeft;
    }

    public double getBonusValue() {
        return bonusValue;
    }

    public double getBonusMax() {
        return bonusMax;
    }

    public double getBonusMaxValue() {
        return bonusMaxValue;
    }

    public double getBonusLeft() {
        return bonusLeft;
    }

    public double getBonusLeftValue() {
        return bonusLeftValue;
    }

    public boolean useBonusLeft() {
        return useBonusLeft;
    }

    /** Orders may be paid with bonuses only up to the bonus maximum. */
    public boolean useBonusMax() {
        return useBonusMax;
    }

    /** The cashless account has a left amount to show. */
    public boolean useCashlessLeft() {
        return useCashlessLeft;
    }

    /** Cashless payment needs the account's limit above its minimum. */
    public boolean useCashlessMinLimit() {
        return useCashlessMinLimit;
    }

    /** New orders are paid from the cashless account unless the user chooses otherwise. */
    public boolean useCashlessByDefault() {
        return useCashlessByDefault;
    }

    public boolean isUseBonusSumRounding() {
        return useBonusSumRounding;
    }

    public double getBonusSumRounding() {
        return bonusSumRounding;
    }

    public boolean canWorkWithBonuses() {
        return canWorkWithBonuses;
    }

    public boolean isUncreatedUser() {
        return uncreatedUser;
    }

    /** The client's own dispatcher phone; empty when the server sends none. */
    public String getDispatcherPhone() {
        return dispatcherPhone != null ? dispatcherPhone : "";
    }

    /** A client type the server left out counts as an individual. */
    public boolean isIndividualClientType() {
        // Reads the field rather than calling getClientType, but gives the same answer: true for
        // null or INDIVIDUAL.
        return clientType == null || clientType == ClientType.INDIVIDUAL;
    }

    public boolean isEntityClientType() {
        // False when the type is missing, so for each value of clientType exactly one of the two
        // type checks is true.
        return clientType == ClientType.ENTITY;
    }

    public boolean hasEmployees() {
        // True only for a list that has at least one member.
        return employees != null && !employees.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        // Names, flags and balances are not compared, so two snapshots of one account with
        // different balances are equal. Subclasses count as well: a FakeClientInfo equals a
        // ClientInfo that has the same id.
        return o instanceof ClientInfo && ((ClientInfo) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which keeps it consistent with equals.
        return id;
    }
}
