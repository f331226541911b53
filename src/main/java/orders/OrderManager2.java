package orders;

public class OrderManager2 {
    public static OrderManager2 getInstance() { return null; }
}
