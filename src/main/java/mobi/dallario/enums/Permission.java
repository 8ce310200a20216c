/*
 * Assigns each permission or device setting a short code returned by toString, two letters except
 * BATTERY_OPTIMIZATION, which uses "BAT_OP".
 */
package mobi.dallario.enums;

public enum Permission {
    LOCATION("LO"),
    LOCATION_BACKGROUND("LB"),
    CONTACT("CN"),
    READ_PHONE_STATE("PC"),
    CAMERA("CM"),
    SMS("SM"),
    READ_EXTERNAL_STORAGE("RS"),
    WRITE_EXTERNAL_STORAGE("WS"),
    DEVICE_ADMIN("DA"),
    DRAW_OVER_OTHER_APPS("OA"),
    LOCATION_ENABLED("LE"),
    BATTERY_OPTIMIZATION("BAT_OP");
    private final String text;

    Permission(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }

}
