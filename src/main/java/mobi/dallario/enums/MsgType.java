/*
 * Pairs each message type with a short code, two letters except KYC, that toString returns and
 * getEnumFromValue resolves back to the constant.
 */
package mobi.dallario.enums;

public enum MsgType {
    LDR("LD"),
    FREQ_CHANGE("FR"),
    INFO_TEXT("IN"),
    WIPE("WP"),
    LOCK("LK"),
    INVALID_UNLOCK("IU"),
    SIM_CHANGE("SC"),
    INFO_DISABLE("ID"),
    LOCATION_PROUNED("LP"),
    DEVICE_INFORMATION("DI"),
    REMOTE_RINGER("RR"),
    REVOKE_REMOTE_RINGER("RE"),
    ERROR("ER"),
    VERIFY_MOBILE("VM"),
    ANTIVIRUS("AV"),
    ANTIVIRUSSCAN("AS"),
    PP("PP"),
    MULTI("MX"),
    VALID_UNLOCK("VU"),
    CLEANER("CN"),
    SNEAKIE("SK"),
    P2P_PEEKIE("PS"),
    REMOVE("RM"),
    /**
     * Uses the same code "PP" as PP, so getEnumFromValue("PP") always returns PP, the earlier
     * constant.
     */
    SOS_DISTRESS("PP"),
    BACKUP_SUMMARY("BS"),
    SEND_LOGS("LG"),
    APPS_INFORMATION("AI"),
    KYC("KYC"),
    NETWORK_SPEED("NS");

    private final String text;

    MsgType(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Scans the constants in declaration order and returns the first exact, case-sensitive match;
     * an unknown or null value throws, e.g. "ld" fails while "LD" gives LDR.
     */
    public static MsgType getEnumFromValue(String value) throws IllegalArgumentException {
        MsgType returnVal = null;
        for (MsgType temp : MsgType.values()) {
            if (temp.toString().equals(value)) {
                returnVal = temp;
                break;
            }
        }
        if (returnVal == null)
            throw new IllegalArgumentException("\"" + value + "\" not found in Enum");
        return returnVal;
    }
}
