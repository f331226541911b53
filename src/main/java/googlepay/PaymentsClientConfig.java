package googlepay;

/**
 * What the Google Pay client needs from the payment settings: the card gateway's name and the
 * merchant id at that gateway, and the merchant name shown in Google Pay (null: none shown).
 */
public class PaymentsClientConfig {
    private final String gatewayName;
    private final String gatewayMerchantId;
    private final String merchantName;

    public PaymentsClientConfig(String gatewayName, String gatewayMerchantId, String merchantName) {
        this.gatewayName = gatewayName;
        this.gatewayMerchantId = gatewayMerchantId;
        this.merchantName = merchantName;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public String getGatewayMerchantId() {
        return gatewayMerchantId;
    }

    public String getMerchantName() {
        return merchantName;
    }
}
