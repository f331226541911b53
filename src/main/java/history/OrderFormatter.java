package history;

public class OrderFormatter {
    public static OrderFormatter getInstance() { return null; }
}
