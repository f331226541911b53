package orders;

public class OrderStateManager {
    public static OrderStateManager getInstance() { return null; }
}
