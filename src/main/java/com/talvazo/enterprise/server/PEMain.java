package com.talvazo.enterprise.server;

import com.talvazo.enterprise.appserver.serverbeans.Server;
import com.talvazo.enterprise.command.api.AdminCommandRunner;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.ejb.core.EjbModuleDeployer;
import com.talvazo.enterprise.ejb.util.LogCategory;
import com.talvazo.enterprise.web.PEWebContainer;

import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts the server from its configuration, conf/server.config (or server.xml) under
 * com.talvazo.installRoot, and stops it when the process exits. The web container starts the
 * spark TCP listener and the deployment service through its lifecycle listeners. Admin commands
 * typed on the console (standard input) are run by {@link AdminCommandRunner}.
 * <p>
 * The shipped configuration takes its ports from com.talvazo.httpPort and com.talvazo.sparkPort;
 * unset, they are 8080 and 3000.
 */
public class PEMain {
    private static final Logger _logger = Logger.getLogger(LogCategory.SERVER.createChild("main").getName());

    private static final String[][] DEFAULT_PROPERTIES = {
            {"com.talvazo.httpPort", "8080"},
            {"com.talvazo.sparkPort", "3000"}};

    public static void main(String[] args) throws Exception {
        // The console answers on the standard output as it is now: the web container may send
        // System.out to the log.
        PrintStream console = System.out;
        // If start throws, main exits before the hook is registered, so stop never runs on a
        // half-started container.
        final PEWebContainer container = start();
        Runtime.getRuntime().addShutdownHook(new Thread("server-shutdown") {
            @Override
            public void run() {
                PEMain.stop(container);
            }
        });
        AdminCommandRunner.startConsole(console);
        // Blocks the main thread until the server stops.
        container.getServer().await();
    }

    /**
     * Loads the configuration, publishes the server context in ContextHolder and starts the web
     * container.
     */
    public static PEWebContainer start() throws Exception {
        long begin = System.currentTimeMillis();
        // Only unset properties are filled, so -D values win: -Dcom.talvazo.httpPort=9090 keeps
        // 9090. This runs before the configuration that reads them is loaded.
        for (String[] property : DEFAULT_PROPERTIES) {
            if (System.getProperty(property[0]) == null) {
                System.setProperty(property[0], property[1]);
            }
        }
        // The console handler takes System.err now, before the web container sends System.out
        // and System.err to the log.
        Logger.getLogger("").getHandlers();

        Server server = (Server) ConfigServiceGlobals.getInstance().getLocator().getRootConfigBean("server");
        ServerContext context = new ServerContext(server, PEMain.class.getClassLoader());
        // Must come before new PEWebContainer, because the Redis session factories read the
        // context through ContextHolder.
        ContextHolder.serverContext = context;
        // The EJB container is in place before the deployment and the listeners start.
        EjbModuleDeployer.installContainerSystem();

        PEWebContainer container = new PEWebContainer("server", context);
        container.start();
        // The elapsed time covers configuration loading, container installation and web container
        // start.
        _logger.log(Level.INFO, "Server started in " + (System.currentTimeMillis() - begin) + " ms.");
        return container;
    }

    public static void stop(PEWebContainer container) {
        try {
            // Runs in the shutdown hook. Failures are logged instead of thrown, so the process
            // still exits.
            container.stop();
            _logger.log(Level.INFO, "Server stopped.");
        } catch (Exception ex) {
            _logger.log(Level.SEVERE, "Failed to stop the server.", ex);
        }
    }
}
