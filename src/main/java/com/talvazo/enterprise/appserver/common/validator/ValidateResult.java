package com.talvazo.enterprise.appserver.common.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The failures found by a validation, as messages. A failure is given by a key of the
 * LocalStrings bundle of this package and the message's arguments; a key the bundle does not hold
 * is itself the message.
 */
public class ValidateResult {

    /**
     * Loaded once. If the bundle is absent, the class fails to initialize.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle(
            ValidateResult.class.getPackage().getName() + ".LocalStrings");

    private final List<String> failures = new ArrayList<String>();

    public void fail(String key, Object[] args) {
        String pattern;
        try {
            pattern = messages.getString(key);
        } catch (MissingResourceException e) {
            // An unknown key is kept as the message itself.
            pattern = key;
        }
        // Without arguments, the pattern is kept literally. With arguments, a single quote in it
        // must be doubled for MessageFormat.
        failures.add(args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args));
    }

    public boolean isOk() {
        return failures.isEmpty();
    }

    public List<String> getMessages() {
        // A read-only view: failures added later show through it.
        return Collections.unmodifiableList(failures);
    }
}
