package orderstate;

/** The tabs of the crew list: crews nearest to the departure, best rated, and the client's favourites. */
public enum CrewTab {
    NEAREST,
    MOST_RATED,
    FAVOURITE
}
