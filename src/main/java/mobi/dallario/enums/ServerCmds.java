/*
 * Maps server command constants to their command words, which do not always echo the constant
 * name: CMD_HELP gives "Remove" and CMD_PLDR gives "Locate".
 */
package mobi.dallario.enums;

public enum ServerCmds {
    CMD_LOCK("Lock"),
    CMD_SOS("Seekie"),
    CMD_HELP("Remove"),
    CMD_UNDO("Undo"),
    CMD_RINGER("Siren"),
    CMD_SHARE("Add"),
    CMD_SNEAKIE("Peekie"),
    CMD_WIPE("Wipe"),
    CMD_PLDR("Locate"),
    CMD_SIMCHANGE("simchange");

    String str = "";

    ServerCmds(String str) {
        this.str = str;
    }

    @Override
    public String toString() {
        return str;
    }

    /**
     * Scans the constants in declaration order and returns the first exact, case-sensitive match,
     * so "Lock" yields CMD_LOCK but "lock" throws, as do null and unknown words.
     */
    public static ServerCmds getEnumFromValue(String value) throws IllegalArgumentException {
        ServerCmds returnVal = null;
        for (ServerCmds temp : ServerCmds.values()) {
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
