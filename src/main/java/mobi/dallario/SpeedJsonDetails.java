/*
 * Holds one speed-test record in package-private fields: month and date strings, connection type,
 * ping, download and upload rates, position, distance and a time value. toString prints all
 * thirteen fields in a fixed order, which differs from the order the fields are declared in.
 */
package mobi.dallario;

public class SpeedJsonDetails {

    String strMonth;
    String strDate;

    /**
     * Connection Information
     */
    String Connection_Type;

    /**
     * Round Trip Time
     */
    double InstantPingRtt;

    /**
     * Download Speed:-
     */
    double instant_downloadRate;
    double finalDownloadRate;

    /**
     * GPS Location:-
     */
    double selfLat;
    double selfLon;
    double distance;

    /**
     * Kept apart from InstantPingRtt, which holds a single round-trip reading rather than this
     * average.
     */
    double avgPingRate;  //Making Average Ping Rate

    double time;

    /**
     * Upload Speed:-
     */
    double instant_uploadRate;
    double finaluploadRate;


    /**
     * Strings print as quoted 'value', or as 'null' when unset, while doubles print bare.
     */
    @Override
    public String toString() {
        return "SpeedJsonDetails{" +
                "strMonth='" + strMonth + '\'' +
                ", strDate='" + strDate + '\'' +
                ", Connection_Type='" + Connection_Type + '\'' +
                ", selfLat=" + selfLat +
                ", selfLon=" + selfLon +
                ", distance=" + distance +
                ", avgPingRate=" + avgPingRate +
                ", InstantPingRtt=" + InstantPingRtt +
                ", instant_uploadRate=" + instant_uploadRate +
                ", finaluploadRate=" + finaluploadRate +
                ", instant_downloadRate=" + instant_downloadRate +
                ", finalDownloadRate=" + finalDownloadRate +
                ", time=" + time +
                '}';
    }
}
