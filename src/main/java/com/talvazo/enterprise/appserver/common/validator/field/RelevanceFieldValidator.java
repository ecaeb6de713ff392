package com.talvazo.enterprise.appserver.common.validator.field;

import com.talvazo.enterprise.appserver.common.validator.ValidateResult;

import java.util.List;

/**
 * Checks that the elements an entity refers to exist.
 */
public abstract class RelevanceFieldValidator {

    /**
     * @return one row {label, value} per element referred to that does not exist, e.g.
     *         {"Virtual server", "vs2"}
     */
    protected abstract List<String[]> checkRelevance() throws Exception;

    /** Adds a "does not exist" failure to result for each row of {@link #checkRelevance()}. */
    public void validate(ValidateResult result) throws Exception {
        for (String[] row : checkRelevance()) {
            // Arguments are {0} the label and {1} the value. No rows leaves result unchanged.
            result.fail("validation.nonexistence", row);
        }
    }
}
