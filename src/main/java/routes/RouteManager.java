package routes;

public class RouteManager {
    public static RouteManager getInstance() { return null; }
}
