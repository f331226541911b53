package cancelreasons;

public class CancelReasonRepository {
    public static CancelReasonRepository getInstance() { return null; }
}
