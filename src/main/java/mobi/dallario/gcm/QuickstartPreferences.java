/*
 * Shared names: a preference flag and a local broadcast action used by RegistrationIntentService.
 */
package mobi.dallario.gcm;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
