package mobi.dallario;

/**
 * One history row for SpeedTestAdapter, with every value kept as display text. connection_type is
 * matched, ignoring case, against CONNECTION_TYPE_MOBILE and CONNECTION_TYPE_WIFI.
 */
public class SpeedTest {
    String str_date;
    String time;
    String connection_type;
    String download;
    String upload;
    String ping;

    public SpeedTest(String str_date, String time, String connection_type, String download, String upload, String ping) {
        this.str_date = str_date;
        this.time = time;
        this.connection_type = connection_type;
        this.download = download;
        this.upload = upload;
        this.ping = ping;

    }

    public String getStr_date() {
        return str_date;
    }

    public void setStr_date(String str_date) {
        this.str_date = str_date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getConnection_type() {
        return connection_type;
    }

    public void setConnection_type(String connection_type) {
        this.connection_type = connection_type;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public String getUpload() {
        return upload;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    public String getPing() {
        return ping;
    }

    public void setPing(String ping) {
        this.ping = ping;
    }


}
