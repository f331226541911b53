package promo;

public class PromoCodeManager {
    public static PromoCodeManager getInstance() { return null; }
}
