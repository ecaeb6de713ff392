package com.talvazo.enterprise.appserv.deployment.handler;

import com.talvazo.enterprise.appserv.deployment.AppDeployer;
import com.talvazo.enterprise.appserv.deployment.exception.ApplicationAlreadyExistsException;
import com.talvazo.enterprise.appserv.deployment.exception.ApplicationNotFoundException;
import com.talvazo.enterprise.appserv.deployment.exception.DeploymentException;
import com.talvazo.enterprise.appserv.deployment.exception.UnknownModuleTypeException;
import com.talvazo.enterprise.appserv.deployment.exception.UnsupportedModuleTypeException;

/**
 * Base of the handlers of the deployment commands: runs the handler's work under the deployment
 * lock, so that it does not interleave with the hot deployer or another command.
 */
public abstract class AbstractApplicationHandler {

    /**
     * This runs with the deployment lock held and may throw anything; doProcess sorts out what
     * reaches the caller.
     */
    protected abstract void doApplicationProcess() throws Exception;

    /**
     * Runs {@link #doApplicationProcess()}; the deployment exceptions pass as they are, any other
     * exception is wrapped in a DeploymentException.
     */
    protected void doProcess() throws DeploymentException, ApplicationNotFoundException,
            ApplicationAlreadyExistsException, UnknownModuleTypeException, UnsupportedModuleTypeException {
        AppDeployer appDeployer = AppDeployer.getInstance();
        // The lock is taken before the try, so the finally block unlocks only once the lock is
        // held.
        appDeployer.lock();
        try {
            doApplicationProcess();
        } catch (DeploymentException | ApplicationNotFoundException | ApplicationAlreadyExistsException
                | UnknownModuleTypeException | UnsupportedModuleTypeException e) {
            // These are rethrown as they are so callers can tell them apart; without this catch,
            // the general catch below would wrap them.
            throw e;
        } catch (Exception e) {
            // Any other exception, checked or runtime, becomes a DeploymentException.
            throw new DeploymentException(e.getMessage(), e);
        } finally {
            appDeployer.unlock();
        }
    }
}
