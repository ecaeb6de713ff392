package com.talvazo.enterprise.appserver.common.validator.field;

import com.talvazo.enterprise.appserver.common.validator.ValidateResult;

import java.util.List;

/**
 * Checks that the elements to be deleted are not used.
 */
public abstract class InUseFieldValidator {

    /**
     * @return one row {label, name, kind of user[, user's name]} per use, e.g.
     *         {"Session manager", "sm1", "web application", "shop"}
     */
    protected abstract List<String[]> checkUsed() throws Exception;

    /** Adds an "is used" failure to result for each row of {@link #checkUsed()}. */
    public void validate(ValidateResult result) throws Exception {
        for (String[] row : checkUsed()) {
            // A four-item row, which names the user, takes "validation.inuse.by". The row's items
            // become arguments {0} to {3}.
            result.fail(row.length > 3 ? "validation.inuse.by" : "validation.inuse", row);
        }
    }
}
