package orders;

public class OrderManager {
    public static class OrderRequestException extends RuntimeException {}
    public static class CallbackRequestException extends RuntimeException {}
    public static OrderManager getInstance() { return null; }
}
