package orderstate;

public enum CrewTab {
    NEAREST, MOST_RATED, FAVOURITE;
}
