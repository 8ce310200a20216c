package mobi.dallario.utility;

/**
 * Builds the "key=value&" form strings posted to CCAvenue.
 */
public class ServiceUtility {

    /** "key=value&", or "" when there is no value; callers strip the last '&'. */
    public static String addToPostParams(String paramKey, String paramValue) {
        if (paramValue == null) {
            return "";
        }
        return paramKey + "=" + paramValue + "&";
    }

    /** The object itself, or "" for null. */
    public static Object chkNull(Object value) {
        return value == null ? "" : value;
    }
}
