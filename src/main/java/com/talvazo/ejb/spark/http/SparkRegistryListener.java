/*
 * Holds empty register and unregister methods, plus a nested descriptor that names EjbSparkServlet
 * as "EJBSparkServlet" and returns null for its init parameters.
 */
package com.talvazo.ejb.spark.http;

import java.util.Map;

public class SparkRegistryListener {    
    
    public void register(){
        
    }
    
    public void unregister(){
        
    }
    
    static class EjbSparkServletInfo{
        public Class getServletClass(){
            return EjbSparkServlet.class;
        }
        
        public String getServletName(){
            return "EJBSparkServlet";
        }
        
        public Map<String,String> getServletInitParams(){
			return null;
        }
    }
}
