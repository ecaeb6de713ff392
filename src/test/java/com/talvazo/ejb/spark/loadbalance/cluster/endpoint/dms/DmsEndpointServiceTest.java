package com.talvazo.ejb.spark.loadbalance.cluster.endpoint.dms;

import com.talvazo.ejb.spark.ClusterInstanceInfo;
import com.talvazo.ejb.spark.loadbalance.LoadBalanceInfoService;
import com.talvazo.ejb.spark.loadbalance.ServerGroupInfoService;
import com.talvazo.ejb.spark.loadbalance.cluster.ClusterServiceImpl;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfoUtils;
import com.talvazo.ejb.spark.util.SparkConfigBeanUtils;
import com.talvazo.enterprise.config.parse.ConfigServiceGlobals;
import com.talvazo.enterprise.ejb.loader.SystemInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Two instances of one cluster keep their member lists through the dms stand-in
 * (stubs/dms/DmsStub.java, started here on a free port), from the server's own configuration.
 */
public class DmsEndpointServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process dms;
    private int dmsPort;

    @BeforeClass
    public static void fetchEveryCall() {
        // Set once for the class and never cleared, so it stays in this JVM's system properties
        // after the class ends.
        System.setProperty("com.talvazo.enterprise.ejb.cluster.service.dms.fetchInterval", "0");
    }

    @Before
    public void startDms() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The stub runs as a single-file source program; its first stdout line ends with the port
        // it listens on, which is read into dmsPort.
        dms = new ProcessBuilder(java, "stubs/dms/DmsStub.java", "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(dms.getInputStream(), StandardCharsets.UTF_8)).readLine();
        dmsPort = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    @After
    public void stopDms() throws Exception {
        dms.destroy();
        dms.waitFor();
        System.clearProperty("com.talvazo.instanceRoot");
        // Removes the component registered in SystemInstance under LoadBalanceInfoService, so it
        // does not carry into the next test.
        SystemInstance.get().removeComponent(LoadBalanceInfoService.class);
    }

    @Test
    public void membersJoinAndLeaveThroughTheAdminServer() throws Exception {
        // what the server answers a client goes to the cluster service started last, not to the first one asked
        assertTrue(ServerGroupInfoService.getInstance().getTcpClusterInstanceInfo().isEmpty());
        // The spark ports are 4101 and 4102, with weights 30 and 70; each instance's HTTP port is
        // its spark port plus 1000.
        ClusterServiceImpl a = start("i1", 4101, 30);
        ClusterServiceImpl b = start("i2", 4102, 70);
        assertEquals(members("c1@127.0.0.1:4101/30", "c1@127.0.0.1:4102/70"),
                toStrings(ServerGroupInfoService.getInstance().getTcpClusterInstanceInfo()));

        // Both services list both members, each seeing the other through the dms.
        assertEquals(members("c1@127.0.0.1:4101/30", "c1@127.0.0.1:4102/70"), members(b));
        assertEquals(members("c1@127.0.0.1:4101/30", "c1@127.0.0.1:4102/70"), members(a));
        // The HTTP members carry the same weights on 5101 and 5102.
        assertEquals(members("c1@127.0.0.1:5101/30", "c1@127.0.0.1:5102/70"), toStrings(a.getHttpClusterInstanceInfo()));

        b.stop();
        // After b stops, a lists only itself.
        assertEquals(members("c1@127.0.0.1:4101/30"), members(a));
        a.stop();
    }

    @Test
    public void memberListSurvivesRestartThroughServicesJson() throws Exception {
        // i1 is started and left running so that its registration exists; b is stopped, and
        // stopDms ends the stub before b comes back.
        start("i1", 4101, 30);
        ClusterServiceImpl b = start("i2", 4102, 70);
        b.stop();
        stopDms();

        // Same name, so the same instance root as before; with the dms gone, the expected two
        // members must come from the earlier run's root.
        ClusterServiceImpl restarted = start("i2", 4102, 70);
        assertEquals(members("c1@127.0.0.1:4101/30", "c1@127.0.0.1:4102/70"), members(restarted));
        restarted.stop();
    }

    /** The cluster service the server starts for an instance with this configuration. */
    private ClusterServiceImpl start(String name, int sparkPort, int weight) throws Exception {
        File config = new File(tmp.getRoot(), name + ".xml");
        // The template fills in the HTTP port, spark port, instance name, weight and dms port, in
        // that order; host-name is localhost, yet the expected members show the listener address
        // 127.0.0.1.
        Files.write(config.toPath(), String.format("<server>\n"
                + "  <web-container><http-listener name='http-listener-1' address='127.0.0.1' port='%d'/></web-container>\n"
                + "  <ejb-container>\n"
                + "    <spark-service><spark-thread-pool/><spark-listener address='127.0.0.1' port='%d'/><spark-nio-endpoint/></spark-service>\n"
                + "    <cluster-service enabled='true' instance-name='%s' host-name='localhost' runtime-type='CLUSTER_INSTANCE'\n"
                + "        cluster-name='c1' lb-weight='%d' multicast-enabled='false' dms-address='127.0.0.1' dms-port='%d'/>\n"
                + "  </ejb-container>\n"
                + "</server>\n", sparkPort + 1000, sparkPort, name, weight, dmsPort).getBytes(StandardCharsets.UTF_8));
        // The configuration is loaded before getEjbContainer below reads the cluster settings.
        ConfigServiceGlobals.load(config);
        // Each instance gets its own root directory under the temporary folder; stopDms clears the
        // property again.
        System.setProperty("com.talvazo.instanceRoot", new File(tmp.getRoot(), name).getPath());

        ClusterServiceImpl service =
                new ClusterServiceImpl(ClusterInfoUtils.getClusterInfo(SparkConfigBeanUtils.getEjbContainer()));
        service.init(new Properties());
        service.start();
        return service;
    }

    private static Set<String> members(ClusterServiceImpl service) throws InterruptedException {
        Thread.sleep(2); // the fetch interval is 0 ms, strictly exceeded
        return toStrings(service.getTcpClusterInstanceInfo());
    }

    private static Set<String> toStrings(Iterable<ClusterInstanceInfo> infos) {
        // A TreeSet sorts the strings and drops duplicates, so two identical members would count
        // once.
        Set<String> result = new TreeSet<>();
        for (ClusterInstanceInfo info : infos) {
            result.add(info.getClusterName() + "@" + info.getConnectionInfo() + "/" + info.getWeight());
        }
        return result;
    }

    private static Set<String> members(String... members) {
        return new TreeSet<>(java.util.Arrays.asList(members));
    }
}
