package mobi.dallario;

/**
 * One label/value cell of the network details grids (SignalAdapter).
 */
public class DataModel {
    private final String key;
    private final String value;

    public DataModel(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
