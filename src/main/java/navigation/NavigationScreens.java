package navigation;

/** The screens the app reports to analytics when the user opens them. */
public enum NavigationScreens {
    AUTH,
    AGREEMENT,
    BALANCE_DETAIL,
    CURRENT_ORDERS,
    FAMILY,
    FAVORITE,
    FINISH_ORDER,
    GUIDES,
    ORDERS_HISTORY,
    PRIVACY_POLICY,
    RATING,
    SELECT_CITY,
    SELECT_CREW
}
