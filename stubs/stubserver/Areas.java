package stubserver;

/** The areas of the server stand-in's API; each lives in its own file. */
public final class Areas {
    private Areas() {
    }

    public static TaxiServerStub.Area[] all() {
        return new TaxiServerStub.Area[] {
            new CoreArea(),
            new AuthArea(),
            new CrewArea(),
            new PaymentArea(),
            new C1Area(),
            new HistoryArea(),
            new OrdersArea(),
            new BundlesArea(),
            new MainArea(),
        };
    }
}
