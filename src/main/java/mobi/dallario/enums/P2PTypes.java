/*
 * Pairs each constant with a two-letter code stored in field str.
 */
package mobi.dallario.enums;

public enum P2PTypes {
    LOCATE("LO"),
    SIREN("SI"),
    LOCK("LC"),
    DISPLAY("DP"),
    WIPE("WI");

    String str = "";

    P2PTypes(String str) {
        this.str = str;
    }
}
