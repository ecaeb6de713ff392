package com.talvazo.enterprise.admin.command.config.validator;

import com.talvazo.enterprise.admin.command.config.ConfigCommandHelper;
import com.talvazo.enterprise.appserv.deployment.AppDeployer;
import com.talvazo.enterprise.appserver.common.validator.EntityClass;

/**
 * An application name is taken when an application of that name is deployed (also one hot
 * deployed) or is in the configuration under any module kind.
 */
public class DuplicatedAppNameValidatorImpl implements DuplicatedValidator {

    @Override
    public boolean isDuplicated(EntityClass entity, String keyName, String keyValue) throws Exception {
        // The deployer is asked first, which also covers applications that are deployed but not in
        // the configuration.
        if (AppDeployer.getInstance().getDeploymentParameters(keyValue) != null) {
            return true;
        }
        // Any one of the entity's paths holding the name is enough.
        for (String path : entity.getPaths()) {
            if (ConfigCommandHelper.isExists(ConfigCommandHelper.getElementPath(path, keyName, keyValue))) {
                return true;
            }
        }
        return false;
    }
}
