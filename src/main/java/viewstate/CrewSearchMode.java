package viewstate;

/**
 * What the crew screen is searching for: an automatic search or a crew availability check, for a
 * new order or for one that already exists on the server.
 */
public enum CrewSearchMode {
    AUTO_SEARCH,
    AUTO_SEARCH_FOR_EXISTING_ORDER,
    CHECKING_CREW_AVAILABILITY,
    CHECKING_CREW_AVAILABILITY_FOR_EXISTING_ORDER
}
