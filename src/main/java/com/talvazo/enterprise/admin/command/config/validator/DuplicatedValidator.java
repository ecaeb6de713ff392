package com.talvazo.enterprise.admin.command.config.validator;

import com.talvazo.enterprise.appserver.common.validator.EntityClass;

/**
 * Tells whether an entity with a name exists already; named by class in
 * {@link ValidatorHelper#validateCreate(EntityClass, java.util.Map, String, String, Class,
 * com.talvazo.enterprise.appserver.common.validator.field.RelevanceFieldValidator)}, so it has a
 * public no-argument constructor.
 */
public interface DuplicatedValidator {

    /**
     * keyValue may be null when the caller gave neither a key value nor the option.
     */
    boolean isDuplicated(EntityClass entity, String keyName, String keyValue) throws Exception;
}
