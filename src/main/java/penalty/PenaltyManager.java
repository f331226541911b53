package penalty;

import cancelreasons.CancelReasonRepository;

/**
 * The penalty for cancelling the followed order, as last received from the server.
 */
public class PenaltyManager {

    private static PenaltyManager instance;

    private double penaltyCost;

    public static synchronized PenaltyManager getInstance() {
        if (instance == null) {
            instance = new PenaltyManager();
        }
        return instance;
    }

    public synchronized double getPenaltyCost() {
        return penaltyCost;
    }

    public synchronized void setPenaltyCost(double penaltyCost) {
        this.penaltyCost = penaltyCost;
    }

    /** A reason must be picked when the service offers cancel reasons. */
    public boolean isCancelReasonRequired() {
        return CancelReasonRepository.getInstance().hasReasons();
    }
}
