/*
 * Plain holder for one SIM's network and subscriber values, set and read directly through its
 * public fields. toString lists every field for logging.
 */
package mobi.dallario;

public class SimNetworkDetails {
    /**
     * The operator codes are kept as strings, so a leading zero in an MNC such as "01" is
     * preserved.
     */
    public String networkMcc, networkMnc, networkOperator;
    public String subscriberId; //IMSI
    public int simSlot;
    public String networkOperatorName;
    public int isDataEnabled;//-1 close, 1 open
    public int dataNetworkType;
    public String simSerialNumber;


    @Override
    public String toString() {
        return "SimNetworkDetails{" +
                "networkMcc='" + networkMcc + '\'' +
                ", networkMnc='" + networkMnc + '\'' +
                ", networkOperator='" + networkOperator + '\'' +
                ", subscriberId='" + subscriberId + '\'' +
                ", simSlot=" + simSlot +
                ", networkOperatorName='" + networkOperatorName + '\'' +
                ", isDataEnabled=" + isDataEnabled +
                ", dataNetworkType=" + dataNetworkType +
                ", simSerialNumber='" + simSerialNumber + '\'' +
                '}';
    }
}
