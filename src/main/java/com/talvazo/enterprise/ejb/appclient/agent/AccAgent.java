package com.talvazo.enterprise.ejb.appclient.agent;

import com.talvazo.enterprise.ejb.appclient.AppClientMain;

import java.lang.instrument.Instrumentation;

/**
 * The java agent start of the application client:
 * {@code java -javaagent:<this jar>=-client=<jar>[,-configxml=<file>][,-name=<jar>] ... AppClientMain [client args]}.
 * The launcher options come in the agent argument, separated by commas; the client is prepared
 * here, and AppClientMain's main then runs it with the command line arguments.
 */
public class AccAgent {

    public static void premain(String agentArgs, Instrumentation inst) throws Exception {
        AppClientMain.setUseJavaAgent(true);
        // Runs before main; a missing agent argument means no options. An option value cannot hold
        // a comma, since commas split the options.
        AppClientMain.prepareAcc(agentArgs == null ? new String[0] : agentArgs.split(","), inst);
    }
}
