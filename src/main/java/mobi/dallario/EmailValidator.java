package mobi.dallario;

import java.util.regex.Pattern;

/**
 * Checks the form of an e-mail address typed by the user.
 */
public class EmailValidator {

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    public boolean validate(final String email) {
        return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
    }
}
