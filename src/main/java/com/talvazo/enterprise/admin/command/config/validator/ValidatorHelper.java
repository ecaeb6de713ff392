package com.talvazo.enterprise.admin.command.config.validator;

import com.talvazo.enterprise.admin.command.config.ConfigCommandHelper;
import com.talvazo.enterprise.appserver.common.validator.EntityClass;
import com.talvazo.enterprise.appserver.common.validator.ValidateResult;
import com.talvazo.enterprise.appserver.common.validator.field.InUseFieldValidator;
import com.talvazo.enterprise.appserver.common.validator.field.RelevanceFieldValidator;
import com.talvazo.enterprise.command.api.CommandException;

import java.util.List;
import java.util.Map;

/**
 * The checks of the admin commands that create, change or delete configuration elements. Each
 * returns a result holding every failure found; a check that cannot be made is a failure too.
 * {@link #doValidateResult(ValidateResult)} turns the failures into the command's error.
 */
public class ValidatorHelper {

    private ValidatorHelper() {
    }

    /**
     * A new entity: its name (keyValue, or else the option keyName) must not be taken, as
     * duplicateValidator (a {@link DuplicatedValidator}) tells, and what it refers to must exist.
     */
    public static ValidateResult validateCreate(EntityClass entity, Map<String, String> options, String keyName,
            String keyValue, Class<?> duplicateValidator, RelevanceFieldValidator relevance) {
        ValidateResult result = new ValidateResult();
        String name = keyValue != null ? keyValue : options.get(keyName);
        try {
            // A class that is not a DuplicatedValidator, or lacks the no-argument constructor,
            // fails here and is reported as validation.failed.
            DuplicatedValidator duplicated = (DuplicatedValidator) duplicateValidator.getDeclaredConstructor().newInstance();
            // An exception here also skips the relevance check. The result then holds only
            // validation.failed.
            if (duplicated.isDuplicated(entity, keyName, name)) {
                result.fail("validation.duplicated", new Object[]{entity.getLabel(), name});
            }
            if (relevance != null) {
                relevance.validate(result);
            }
        } catch (Exception e) {
            result.fail("validation.failed", new Object[]{e.getMessage()});
        }
        return result;
    }

    /** A new entity named by the attribute "name": no element of the entity may have that name. */
    public static ValidateResult validateCreate(EntityClass entity, Map<String, String> attributes) {
        ValidateResult result = new ValidateResult();
        String name = attributes.get("name");
        try {
            // Any path of the entity holding the name counts as taken.
            if (exists(entity, name)) {
                result.fail("validation.duplicated", new Object[]{entity.getLabel(), name});
            }
        } catch (Exception e) {
            result.fail("validation.failed", new Object[]{e.getMessage()});
        }
        return result;
    }

    /**
     * A changed entity: a new name in the options (the entity's key) must not be taken, and what
     * it refers to must exist.
     */
    public static ValidateResult validateUpdate(EntityClass entity, Map<String, String> options, RelevanceFieldValidator relevance) {
        ValidateResult result = new ValidateResult();
        String name = options.get(entity.getKeyName());
        try {
            // A null name means the key is not being changed, so there is nothing to check.
            if (name != null && exists(entity, name)) {
                result.fail("validation.duplicated", new Object[]{entity.getLabel(), name});
            }
            if (relevance != null) {
                relevance.validate(result);
            }
        } catch (Exception e) {
            result.fail("validation.failed", new Object[]{e.getMessage()});
        }
        return result;
    }

    /**
     * Entities to delete: each of names (when not null) must exist, and none may be in use.
     */
    public static ValidateResult validateDelete(EntityClass entity, List<String> names, InUseFieldValidator inUse) throws Exception {
        ValidateResult result = new ValidateResult();
        if (names != null) {
            for (String name : names) {
                // Unlike the other checks, a failed lookup here is thrown to the caller rather
                // than recorded as validation.failed.
                if (!exists(entity, name)) {
                    result.fail("validation.nonexistence", new Object[]{entity.getLabel(), name});
                }
            }
        }
        if (inUse != null) {
            inUse.validate(result);
        }
        return result;
    }

    /** Passes a null or successful result; otherwise fails with its messages, one a line. */
    public static void doValidateResult(ValidateResult result) throws CommandException {
        if (result != null && !result.isOk()) {
            // One message per line, in the order the failures were recorded.
            throw new CommandException(String.join(System.lineSeparator(), result.getMessages()));
        }
    }

    private static boolean exists(EntityClass entity, String name) throws CommandException {
        for (String path : entity.getPaths()) {
            if (ConfigCommandHelper.isExists(ConfigCommandHelper.getElementPath(path, entity.getKeyName(), name))) {
                return true;
            }
        }
        return false;
    }
}
