/*
 * Gives static, null-tolerant access to the DeploymentParameters of the deployment bound to the
 * calling thread, fetched through DeploymentContext.getThreadContextInstance on every call. Each
 * public method goes through currentDeploymentParameters and returns a fixed or default value when
 * there is no context or no parameters. The enable-component checks read a per-deployment string
 * property and, when it is absent, defer to isDisableNonServletComponents, which in turn falls
 * back to a JVM-wide system property read once at class load. Nothing but that default is cached,
 * so results follow whichever context the thread holds at call time.
 */
package com.talvazo.enterprise.appserv.deployment.common.utils;

import com.talvazo.enterprise.appserv.deployment.common.DeploymentContext;
import com.talvazo.enterprise.appserv.deployment.common.DeploymentParameters;

/**
 * 更简单便利地获取部署时的一些相关参数值
 *
 */
public class DeploymentContextUtils {

    /**
     * Property key under which a deployment can override the JVM-wide default for disabling
     * components; its value is read with Boolean.parseBoolean.
     */
    public static final String DISABLE_NON_SERVLET_COMPONENTS = "disableNonServletComponents";

    public static final String ENABLE_JPA_PROPERTY_NAME = "enableJpa";
    
    public static final String ENABLE_WEB_EJB_PROPERTY_NAME = "enableWebEjb";
    
    public static final String ENABLE_JAX_WS_PROPERTY_NAME = "enableJaxWs";
    
    public static final String ENABLE_JAX_RS_PROPERTY_NAME = "enableJaxRs";
    
    public static final String ENABLE_JSF_PROPERTY_NAME = "enableJsf";
    
    public static final String ENABLE_BVAL_PROPERTY_NAME = "enableBVal";
    
    public static final String ENABLE_CDI_PROPERTY_NAME = "enableCdi";
    
    public static final String ENABLE_JSONP_PROPERTY_NAME = "enableJSONP";
    
    /**
     * Read once when the class initializes, so changing the system property later has no effect;
     * an unset property yields true, and any value other than a case-insensitive "true" yields
     * false.
     */
    private static final boolean disableNonServletComponentsDefaultly = 
            Boolean.parseBoolean(System.getProperty("com.talvazo.enterprise.deployment.disableNonServletComponents", "true"));

    private static DeploymentContext currentDeploymentContext() {
        return DeploymentContext.getThreadContextInstance(); 
    }

    /**
     * Returns null both when the thread has no context and when the context returns no parameters,
     * and callers treat the two cases alike.
     */
    private static DeploymentParameters currentDeploymentParameters() {
        DeploymentContext deployContext = currentDeploymentContext();
        if (deployContext == null) return null;

        return deployContext.getDeploymentParameters();
    }

    public static boolean isHighAvailability() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        // Without parameters, each plain flag reports false, matching the field defaults in
        // DeploymentParameters.
        if (deployParams == null) return false;

        return deployParams.isHighAvailability();
    }

    public static boolean isJspPrecompile() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams == null) return false;

        return deployParams.isJspPrecompile();
    }

    public static boolean isValidateXml() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams == null) return false;

        return deployParams.isValidateXml();
    }

    public static boolean isValidateTld() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams == null) return false;

        return deployParams.isValidateTld(); 
    }
    
    /**
     * Resolution order is the explicit enableJpa property, then the inverse of
     * isDisableNonServletComponents, then true when no parameters exist. Example: with a context
     * present, no enableJpa, no disableNonServletComponents and the system property unset, the
     * default is true, so this returns false; setting enableJpa to "TRUE" returns true, and "yes"
     * returns false.
     */
    public static boolean isEnableJpa() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams != null) {
            String enableJpaPropValue = deployParams.getProperty(ENABLE_JPA_PROPERTY_NAME);
            if (enableJpaPropValue != null) {
                return Boolean.parseBoolean(enableJpaPropValue);
            } else {
                // Without an explicit flag, the component follows the global switch, so
                // disableNonServletComponents=false enables it.
                return !isDisableNonServletComponents();
            }
        }
        
        // No context at all means enabled, unlike the in-context fallback, which disables by
        // default.
        return true;
    }

    public static boolean isEnableWebEjb() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams != null) {
            String enableWebEjbPropValue = deployParams.getProperty(ENABLE_WEB_EJB_PROPERTY_NAME);
            if (enableWebEjbPropValue != null) {
                return Boolean.parseBoolean(enableWebEjbPropValue);
            } else {
                return !isDisableNonServletComponents();
            }
        }
        
        return true;
    }

    public static boolean isEnableJaxWs() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams != null) {
            String enableJaxWsPropValue = deployParams.getProperty(ENABLE_JAX_WS_PROPERTY_NAME);
            if (enableJaxWsPropValue != null) {
                return Boolean.parseBoolean(enableJaxWsPropValue);
            } else {
                return !isDisableNonServletComponents();
            }
        }
        
        return true;
    }
    
    /**
     * Same three-step resolution as isEnableJpa, keyed on enableJaxRs.
     */
    public static boolean isEnableJaxRs() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams != null) {
            String enableJaxRsPropValue = deployParams.getProperty(ENABLE_JAX_RS_PROPERTY_NAME);
            if (enableJaxRsPropValue != null) {
                return Boolean.parseBoolean(enableJaxRsPropValue);
            } else {
                return !isDisableNonServletComponents();
            }
        }
        
        return true;
    }
    
    public static boolean isEnableJsf() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams != null) {
            String enableJsfPropValue = deployParams.getProperty(ENABLE_JSF_PROPERTY_NAME);
            if (enableJsfPropValue != null) {
                return Boolean.parseBoolean(enableJsfPropValue);
            } else {
                return !isDisableNonServletComponents();
            }
        }
        
        return true;
    }
    
    public static boolean isEnableBVal() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams != null) {
            String enableBValPropValue = deployParams.getProperty(ENABLE_BVAL_PROPERTY_NAME);
            if (enableBValPropValue != null) {
                return Boolean.parseBoolean(enableBValPropValue);
            } else {
                return !isDisableNonServletComponents();
            }
        }
        
        return true;
    }
    
    public static boolean isEnableCdi() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams != null) {
            String enableCdiPropValue = deployParams.getProperty(ENABLE_CDI_PROPERTY_NAME);
            if (enableCdiPropValue != null) {
                return Boolean.parseBoolean(enableCdiPropValue);
            } else {
                return !isDisableNonServletComponents();
            }
        }
        
        return true;
    }
    
    /**
     * The eight enable checks, this one included, differ only in the property key they read.
     */
    public static boolean isEnableJSONP() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams != null) {
            String enableJSONPPropValue = deployParams.getProperty(ENABLE_JSONP_PROPERTY_NAME);
            if (enableJSONPPropValue != null) {
                return Boolean.parseBoolean(enableJSONPPropValue);
            } else {
                return !isDisableNonServletComponents();
            }
        }
        
        return true;
    }
    
    /**
     * Unlike the enable checks, a missing context does not give a fixed answer here: it falls
     * through to the system-property default, so this can return true even with no deployment
     * bound.
     */
    public static boolean isDisableNonServletComponents() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams != null) {
            String disableAllComponentPropValue= deployParams.getProperty(DISABLE_NON_SERVLET_COMPONENTS);
            if (disableAllComponentPropValue != null) {
                // A present per-deployment value wins over the JVM default, including values such
                // as "yes" that parse to false.
                return Boolean.parseBoolean(disableAllComponentPropValue);
            }
        }
        
        return disableNonServletComponentsDefaultly;
    }
    
    /**
     * Returns null both when no parameters exist and when none was set, so callers cannot tell
     * these cases apart.
     */
    public static String getSessionManager() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams != null) {
            return deployParams.getSessionManager();
        }
        
        return null;
    }
    
    public static String getEjbSessionManager() {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams != null) {
            return deployParams.getEjbSessionManager();
        }
        
        return null;
    }

    /**
     * Returns the raw string without parsing; the two-argument form supplies a fallback instead of
     * null.
     */
    public static String getDeploymentProperty(String propertyName) {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams != null) {
            return deployParams.getProperty(propertyName);
        }

        return null;
    }

    /**
     * The default is returned only when the property is absent or there is no context; a stored
     * empty string is returned as is.
     */
    public static String getDeploymentProperty(String propertyName, final String defaultValue) {
        DeploymentParameters deployParams = currentDeploymentParameters();
        if (deployParams != null) {
            String propertyValue = deployParams.getProperty(propertyName);
            if (propertyValue != null) {
                return propertyValue;
            }
        }

        return defaultValue;
    }

}
