/*
 * Maps each deep-link destination to the lowercase string that toString returns.
 */
package mobi.dallario.enums;

public enum  Deeplinks {
    SUBSCRIBE("subscribe"),
    PLANS("plans"),
    DASHBOARD("dashboard"),
    REGISTER("register"),
    MIVAC("mivac"),
    XFIT("xfit"),
    MIBKUP("mibkup");
    private final String text;

    Deeplinks(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
