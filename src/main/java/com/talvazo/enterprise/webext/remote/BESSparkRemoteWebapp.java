/*
 * Registers a web context at "/BesEJB" that serves EjbSparkServlet under the "/spark" mapping. The
 * constructor fixes the context's path, class loading and valves before any lifecycle call.
 * initInternal then lets the superclass initialise first and adds the servlet wrapper and its
 * mapping.
 */
package com.talvazo.enterprise.webext.remote;

import com.talvazo.ejb.spark.http.EjbSparkServlet;
import com.talvazo.enterprise.webext.BESAppservValve;
import com.talvazo.enterprise.webext.BesContextCleanupValve;
import com.talvazo.enterprise.webext.IgnoredDefaultContext;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;

public class BESSparkRemoteWebapp extends IgnoredDefaultContext {
	private static final String CONTEXT_NAME = "/BesEJB";
    private static final String MAPPING = "/spark";
	
	public BESSparkRemoteWebapp() {
		super();

		setDocBase("");
		setParentClassLoader(BESSparkRemoteWebapp.class.getClassLoader());
		// Catalina's delegate flag makes class lookups try the parent loader, set just above,
		// before the context's own loader.
		setDelegate(true);
		
		setName(CONTEXT_NAME);
		setPath(CONTEXT_NAME);
		
		setLoader(new ServerClassLoaderLoader(this));
		this.addValve(new BESAppservValve());
		this.addValve(new BesContextCleanupValve());
	}

	protected void initInternal() throws LifecycleException {
		super.initInternal();

		Wrapper servlet = createWrapper();
		servlet.setName(EjbSparkServlet.class.getSimpleName());
		
		servlet.setServletClass(EjbSparkServlet.class.getName());
		addChild(servlet);
		// The mapping names the wrapper by the simple name set above, so the wrapper is added as a
		// child first.
		addServletMapping(MAPPING, EjbSparkServlet.class.getSimpleName());
	}
}
