package com.talvazo.ejb.spark.loadbalance.cluster;

import com.talvazo.enterprise.server.PEMain;
import com.talvazo.jndi.RemoteCtxFactory;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * The servers, dms stand-in and clients of the cluster tests, each a JVM of its own on the test
 * classpath, all inside a network namespace when one is asked for; close() ends them all.
 */
public class ClusterProcesses implements Closeable {

    /** The bean every server runs: it answers the name of its instance. */
    @Remote
    public interface Who {
        String name();
    }

    @Stateless
    public static class WhoBean implements Who {
        public String name() {
            // server() sets this property in each server JVM with -Dcom.talvazo.instanceName, so
            // each instance answers with its own name.
            return System.getProperty("com.talvazo.instanceName");
        }
    }

    private static final String JAVA = System.getProperty("java.home") + "/bin/java";

    private final Path dir;
    private final String namespace;
    /**
     * Keyed by instance name, by "dms", or by a client's log file name; close() ends only the
     * entries still present.
     */
    private final Map<String, Process> processes = new HashMap<>();
    /**
     * Counts the clients started, which numbers their logs client1.log, client2.log and so on.
     */
    private int clients;

    private ClusterProcesses(Path dir, String namespace) {
        this.dir = dir;
        this.namespace = namespace;
    }

    public static ClusterProcesses onLoopback(Path dir) {
        return new ClusterProcesses(dir, null);
    }

    /**
     * In a new network namespace whose loopback carries multicast, or null when namespaces cannot
     * be made here.
     */
    public static ClusterProcesses inNetworkNamespace(Path dir) throws Exception {
        // The pid in the name keeps the namespaces of test JVMs running at the same time apart.
        String namespace = "cluster-test-" + ProcessHandle.current().pid();
        // Any failure, including a missing ip command (run returns -1), makes the caller skip
        // rather than fail.
        if (run("ip", "netns", "add", namespace) != 0) {
            return null;
        }
        ClusterProcesses processes = new ClusterProcesses(dir, namespace);
        for (String command : new String[] {"ip link set lo up", "ip link set lo multicast on",
                "ip route add 224.0.0.0/4 dev lo"}) {
            if (run(processes.command(command.split(" ")).toArray(new String[0])) != 0) {
                // close() deletes the half-set-up namespace before the error is thrown.
                processes.close();
                throw new IllegalStateException(command + " failed in " + namespace);
            }
        }
        return processes;
    }

    /**
     * Starts instance name and waits until it has started. At its first start its root gets the
     * shipped configuration with clusterService added to its ejb-container, and the bean in its hot
     * deploy directory; a restart keeps the root.
     */
    public void server(String name, int tcpPort, int httpPort, String clusterService, String... options)
            throws Exception {
        Path root = dir.resolve(name);
        // An existing root is left as it is, so a restart, even one passed a null clusterService,
        // keeps the configuration and jar from its first start.
        if (!Files.isDirectory(root)) {
            Files.createDirectories(root.resolve("conf"));
            Files.createDirectories(root.resolve("hotdeploy"));
            // The shipped configuration is read relative to the working directory, and the
            // cluster-service element is inserted right after the closing spark-service tag.
            String config = new String(Files.readAllBytes(Paths.get("conf/server.config")), StandardCharsets.UTF_8);
            Files.write(root.resolve("conf/server.config"),
                    config.replace("</spark-service>", "</spark-service>" + clusterService).getBytes(StandardCharsets.UTF_8));
            writeJar(root.resolve("hotdeploy/who.jar"));
        }
        List<String> command = java(options);
        // Install root and instance root both point at the instance directory; name and ports are
        // passed as system properties, and PEMain is the main class.
        command.addAll(Arrays.asList("-Dcom.talvazo.installRoot=" + root, "-Dcom.talvazo.instanceRoot=" + root,
                "-Dcom.talvazo.instanceName=" + name, "-Dcom.talvazo.sparkPort=" + tcpPort,
                "-Dcom.talvazo.httpPort=" + httpPort, PEMain.class.getName()));
        File log = root.resolve("server.log").toFile();
        // stdout and stderr both go to server.log, which the loop below polls.
        Process server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        processes.put(name, server);
        // Rereads the whole log every 200 ms for up to 90 seconds; if the process dies or time
        // runs out, it throws with the log so far in the message.
        for (long end = System.currentTimeMillis() + 90000; ; Thread.sleep(200)) {
            String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            if (output.contains("Server started in")) {
                return;
            }
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException(name + " did not start:\n" + output);
            }
        }
    }

    /** Starts the dms stand-in on a free port and answers the port. */
    public int dms() throws Exception {
        // Runs the stub as a single-file source program; its stderr is discarded and its stdout is
        // read for the port.
        Process dms = new ProcessBuilder(command(JAVA, "stubs/dms/DmsStub.java", "0"))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        processes.put("dms", dms);
        // Blocks until the stub prints its first line, then takes the last space-separated word as
        // the port, so a line ending in " 41234" gives 41234.
        String line = new BufferedReader(new InputStreamReader(dms.getInputStream(), StandardCharsets.UTF_8)).readLine();
        return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    /** Stops a process as Ctrl-C does, or kills it at once. */
    public void stop(String name, boolean kill) throws Exception {
        Process process = processes.remove(name);
        if (kill) {
            // destroyForcibly kills at once, while destroy asks the process to end, as Ctrl-C
            // does.
            process.destroyForcibly();
        } else {
            process.destroy();
        }
        process.waitFor(60, TimeUnit.SECONDS);
    }

    /** A client JVM of the given provider URL, with failover and a check every second. */
    public Client client(String providerUrl) throws Exception {
        // Client-side system properties, given before the main class: a check time of 1, failover
        // and heuristic retry.
        List<String> command = java("-Dcom.talvazo.jndi.spark.lb.checkTime=1", "-Dcom.talvazo.jndi.spark.failover=true",
                "-Dcom.talvazo.jndi.spark.heuristicRetry=true");
        command.addAll(Arrays.asList(ClusterProcesses.class.getName(), providerUrl));
        File log = dir.resolve("client" + ++clients + ".log").toFile();
        // Only stderr goes to the log; stdin and stdout stay pipes for Client.
        Process client = new ProcessBuilder(command).redirectError(log).start();
        processes.put(log.getName(), client);
        return new Client(client, log);
    }

    @Override
    public void close() {
        for (Process process : processes.values()) {
            // Each process is killed rather than asked to stop, then waited on for up to 30
            // seconds; an interrupt only cuts that wait short.
            process.destroyForcibly();
            try {
                process.waitFor(30, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
        }
        processes.clear();
        if (namespace != null) {
            // The namespace is deleted last, after the processes inside it have been ended.
            run("ip", "netns", "del", namespace);
        }
    }

    public static int freePort() throws Exception {
        // Binds port 0 so the system picks a free port, then releases it and returns the number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A client's calls: a line "policy n" on its input is answered by the n names on one line. */
    public static class Client {
        private final PrintStream in;
        private final BufferedReader out;
        private final File log;

        Client(Process process, File log) {
            // Autoflush is on, so each println reaches the client at once and the readLine in
            // calls waits only on the client.
            this.in = new PrintStream(process.getOutputStream(), true);
            this.out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            this.log = log;
        }

        public List<String> calls(String policy, int count) throws Exception {
            in.println(policy + " " + count);
            String line = out.readLine();
            // A closed stdout means the client JVM ended; its log holds the cause.
            if (line == null) {
                throw new IllegalStateException("client ended:\n" + log());
            }
            return Arrays.asList(line.split(" "));
        }

        /** What the client logged. */
        public String log() throws Exception {
            return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        }
    }

    /** The client: one context per policy, a call that fails answers "failed". */
    public static void main(String[] args) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Map<String, Who> beans = new HashMap<>();
        // Reads requests until stdin closes, which ends the client.
        for (String line; (line = in.readLine()) != null; ) {
            String[] command = line.split(" ");
            // A context and lookup are made once per policy name and cached, so later requests
            // with that policy reuse the same proxy.
            Who who = beans.get(command[0]);
            if (who == null) {
                Hashtable<String, Object> env = new Hashtable<>();
                env.put(Context.INITIAL_CONTEXT_FACTORY, RemoteCtxFactory.class.getName());
                env.put(Context.PROVIDER_URL, args[0]);
                env.put("com.talvazo.jndi.spark.lb.policy", command[0]);
                who = (Who) new InitialContext(env).lookup("java:global/who/WhoBean");
                beans.put(command[0], who);
            }
            StringBuilder names = new StringBuilder();
            // Counts down from n and adds a space after every name but the last, so
            // "requestRoundRobin 3" yields one line of three names.
            for (int i = Integer.parseInt(command[1]); i > 0; i--) {
                String name;
                try {
                    name = who.name();
                } catch (Exception ex) {
                    // The stack trace goes to stderr, which is the client's log file.
                    ex.printStackTrace();
                    name = "failed";
                }
                names.append(name).append(i > 1 ? " " : "");
            }
            System.out.println(names);
        }
    }

    private List<String> java(String... options) {
        // Uses the JDK and classpath of this test JVM; the sun.net.util export, the IPv4
        // preference and unredirected output apply to every server and client.
        List<String> command = command(JAVA, "-cp", System.getProperty("java.class.path"),
                "--add-exports", "java.base/sun.net.util=ALL-UNNAMED", "-Djava.net.preferIPv4Stack=true",
                "-Dcom.talvazo.enterprise.log.outAndErrNotRedirect=true");
        command.addAll(Arrays.asList(options));
        return command;
    }

    private List<String> command(String... command) {
        List<String> result = new ArrayList<>();
        // Inside a namespace the whole command, java included, runs under ip netns exec.
        if (namespace != null) {
            result.addAll(Arrays.asList("ip", "netns", "exec", namespace));
        }
        result.addAll(Arrays.asList(command));
        return result;
    }

    private static int run(String... command) {
        try {
            // Output is discarded and only the exit code is returned; any exception while starting
            // or waiting counts as -1.
            return new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (Exception ex) {
            return -1;
        }
    }

    /** The bean's EJB jar, application "who", from the test classes. */
    private static void writeJar(Path jar) throws Exception {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The class files of Who and WhoBean are copied as resources from the test classpath
            // under their package paths.
            for (Class<?> type : new Class<?>[] {Who.class, WhoBean.class}) {
                String name = type.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                out.write(ClusterProcesses.class.getClassLoader().getResourceAsStream(name).readAllBytes());
            }
        }
    }
}
