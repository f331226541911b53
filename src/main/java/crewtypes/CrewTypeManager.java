package crewtypes;

public class CrewTypeManager {
    public static CrewTypeManager getInstance() { return null; }
}
