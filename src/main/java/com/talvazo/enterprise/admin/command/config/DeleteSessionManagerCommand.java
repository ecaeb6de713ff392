/*
 * Deletes named session managers from the configuration, but only when none of them is still in
 * use. The anonymous InUseFieldValidator collects every use of each name: the auto-deploy setting
 * (or the hot-deploy default), web applications, Java EE applications, and the EJB session manager
 * in deployed applications' deployment parameters. ValidatorHelper.validateDelete runs that check,
 * and any exception from it is wrapped in a CommandException. deleteElements is reached only if
 * doValidateResult returns normally, so the check always comes before the delete.
 */
package com.talvazo.enterprise.admin.command.config;

import com.talvazo.enterprise.admin.command.config.validator.ValidatorHelper;
import com.talvazo.enterprise.appserv.deployment.AppDeployer;
import com.talvazo.enterprise.appserv.deployment.ServerDeployContext;
import com.talvazo.enterprise.appserv.deployment.common.DeploymentParameters;
import com.talvazo.enterprise.appserv.deployment.common.ModuleType;
import com.talvazo.enterprise.appserver.common.util.BeanPathConstants;
import com.talvazo.enterprise.appserver.common.util.StringUtils;
import com.talvazo.enterprise.appserver.common.validator.EntityClass;
import com.talvazo.enterprise.appserver.common.validator.ValidateResult;
import com.talvazo.enterprise.appserver.common.validator.field.InUseFieldValidator;
import com.talvazo.enterprise.command.api.AdminCommandResponse;
import com.talvazo.enterprise.command.api.BaseAdminCommand;
import com.talvazo.enterprise.command.api.CommandException;
import com.talvazo.enterprise.command.api.Operand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * delete --session-manager command
 */
public class DeleteSessionManagerCommand extends BaseAdminCommand {
	
	private static final String COMMAND_NAME = "delete --session-manager";

	/**
	 * Filled from the command operands; the in-use check walks every entry, and the same list is
	 * then handed to deleteElements.
	 */
	@Operand
	private List<String> names;
	
	public String getCommandName() {
		return COMMAND_NAME;
	}
	
	@Override
	public AdminCommandResponse doExecute() throws CommandException {
		ValidateResult validateResult = null;
		try {
			// The validator's result is not acted on here but at doValidateResult below; any
			// exception thrown while building it, including checked ones from checkUsed, becomes a
			// CommandException in the catch.
			validateResult = ValidatorHelper.validateDelete(EntityClass.SESSION_MANAGER_ENTITY, null, new InUseFieldValidator() {
				
				@Override
				protected List<String[]> checkUsed() throws Exception {
					// A null map from getAttributes means there is no auto-deploy element.
					Map<String, String> autoDeploy = ConfigCommandHelper.getAttributes(BeanPathConstants.AUTO_DEPLOY_PATH);
					// Without an auto-deploy element, hot deploy runs with its default settings.
					String hotDeploySessionManager = autoDeploy != null ? autoDeploy.get("session-manager")
							: ServerDeployContext.getInstance().getHotdeployer().getHotdeployConfig().getSessionManager();
					List<Map<String, String>> webApplications = null;
					List<Map<String, String>> javaeeApplications = null;
					try {
						// Both lists are read once, before the loop, and reused for every
						// requested name.
						webApplications = ConfigCommandHelper
								.getAllAttributes(BeanPathConstants.WEB_APP_PATH);
						javaeeApplications = ConfigCommandHelper
								.getAllAttributes(BeanPathConstants.JAVAEE_APP_PATH);
					} catch (CommandException e) {
						throw e;
					}
					List<String[]> usedInfos = new ArrayList<String[]>();
					
					for (String sessionManager : names) {
						// Calling equals on the requested name means a null hot-deploy session
						// manager simply never matches.
						if (sessionManager.equals(hotDeploySessionManager)) {
							usedInfos.add(new String[] { "Session manager", sessionManager, "auto deploy" });
						}
						if (webApplications != null) {
							for (Map<String, String> application : webApplications) {
								String usedSessionManager = application.get("session-manager");
								if(sessionManager.equals(usedSessionManager)){
									// Web applications give one entry per matching application.
									usedInfos.add(new String[] { "Session manager", sessionManager, "web application",
											application.get(BeanPathConstants.APPLICATION_KEY_NAME)});
								}
							}
						}
						
						if (javaeeApplications != null) {
							// Java EE matches are joined into one entry: if apps "a" and "b" both
							// use "sm1", the single entry ends with "a,b". No entry is added when
							// nothing matches.
							StringBuilder usedJavaeeApplications = new StringBuilder();
							for (Map<String, String> application : javaeeApplications) {
								String usedSessionManager = application.get("session-manager");
								if(sessionManager.equals(usedSessionManager)){
									if (usedJavaeeApplications.length() != 0) {
										usedJavaeeApplications.append(",");
									}
									usedJavaeeApplications.append(application
											.get(BeanPathConstants.APPLICATION_KEY_NAME));
								}
							}
							if (usedJavaeeApplications.length() != 0) {
								usedInfos.add(new String[] { "Session manager", sessionManager, "javaee application", usedJavaeeApplications.toString()});
							}
						}
						
						// Rebuilt for each name from the deployer's current application list.
						Map<String, DeploymentParameters> appWithDeploymentParameters = getAppWithDeploymentParameters();
						for (Map.Entry<String, DeploymentParameters> appWithParametersEntry : appWithDeploymentParameters
								.entrySet()) {
							String appName = appWithParametersEntry.getKey();
							DeploymentParameters appParameters = appWithParametersEntry.getValue();
							// Only non-library modules with parameters have their EJB session
							// manager checked.
							if(appParameters == null || appParameters.getModuleType() == ModuleType.LIBRARY){
								continue;
							}
							String ejbSessionManager = appParameters.getEjbSessionManager();
							if (!StringUtils.isBlank(ejbSessionManager)
									&& ejbSessionManager.equals(sessionManager)) {
								usedInfos.add(new String[] { "Session manager", sessionManager, "application", appName});
							}
						}
					}
					return usedInfos;
				}
			});
		} catch (Exception e) {
            throw new CommandException(e);
        }
		ValidatorHelper.doValidateResult(validateResult);
		
		// Removes each element under the session manager path whose key attribute matches one of
		// the names.
		ConfigCommandHelper.deleteElements(BeanPathConstants.SESSION_MANAGER_PATH, BeanPathConstants.SESSION_MANAGER_KEY_NAME, names);
		
		return new AdminCommandResponse();
	}
	
	/**
	 * Maps each application name known to AppDeployer to its deployment parameters, leaving out
	 * any whose parameters are null; a null or empty name list yields an empty map.
	 */
	private static Map<String, DeploymentParameters> getAppWithDeploymentParameters() {
		AppDeployer appDeployer = AppDeployer.getInstance();
		List<String> applicationsNames = appDeployer.findAllAppNames();
		if (applicationsNames == null || applicationsNames.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<String, DeploymentParameters> appWithDeploymentParameters = new HashMap<String, DeploymentParameters>(
				applicationsNames.size());
		for (String appName : applicationsNames) {
			DeploymentParameters parameters = appDeployer.getDeploymentParameters(appName);
			if (parameters == null) {
				continue;
			}
			appWithDeploymentParameters.put(appName, parameters);
		}
		return appWithDeploymentParameters;
	}
	
}
