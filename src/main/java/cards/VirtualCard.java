package cards;

/**
 * The client's virtual card; its code serves as the referral code of the client's orders.
 */
public class VirtualCard {
    private final String code;

    public VirtualCard(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
