package com.talvazo.ejb.spark.loadbalance.cluster;

import static com.talvazo.ejb.spark.loadbalance.cluster.ClusterProcesses.freePort;
import static java.util.Collections.frequency;
import static java.util.Collections.nCopies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talvazo.ejb.spark.loadbalance.cluster.ClusterProcesses.Client;

import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two server instances of one cluster, started by PEMain in JVMs of their own with a cluster-service
 * element in their configuration, and a client JVM given one endpoint with load balancing on.
 */
public class ClusterTest {

    /**
     * The policy name sent to the client, which sets it as the lb policy of its context.
     */
    private static final String ROUND_ROBIN = "requestRoundRobin";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClusterProcesses cluster;

    /**
     * Indexed by instance number 1 or 2; slot 0 stays unused.
     */
    private final int[] tcp = new int[3];
    private final int[] http = new int[3];

    @After
    public void stopAll() {
        if (cluster != null) {
            cluster.close();
        }
    }

    private void ports() throws Exception {
        for (int i = 1; i < 3; i++) {
            tcp[i] = freePort();
            http[i] = freePort();
        }
    }

    private static String clusterService(String settings) {
        return "<cluster-service enabled='true' runtime-type='CLUSTER_INSTANCE' cluster-name='c1' host-name='127.0.0.1' "
                + settings + "/>";
    }

    private String url(int i) {
        return "sparkTCP://127.0.0.1:" + tcp[i];
    }

    @Test
    public void multicastMembersShareCallsByPolicyAndWeightAndTakeOverForEachOther() throws Exception {
        cluster = ClusterProcesses.inNetworkNamespace(tmp.getRoot().toPath());
        // Skips instead of failing where a namespace cannot be made.
        Assume.assumeTrue("network namespaces cannot be made here", cluster != null);
        ports();
        cluster.server("i1", tcp[1], http[1], clusterService("lb-weight='25'"));
        cluster.server("i2", tcp[2], http[2], clusterService("lb-weight='75'"));

        Client client = cluster.client(url(1));
        List<String> calls = client.calls(ROUND_ROBIN, 8);
        // Round robin ignores weight here: 8 calls split 4 and 4, although the weights are 25 and
        // 75.
        assertEquals(calls.toString(), 4, frequency(calls, "i1"));
        assertEquals(calls.toString(), 4, frequency(calls, "i2"));
        calls = client.calls("requestWeight", 12);
        // By weight, 12 calls split 25:75, that is 12 × 25/100 = 3 for i1 and 12 × 75/100 = 9 for
        // i2.
        assertEquals(calls.toString(), 3, frequency(calls, "i1"));
        assertEquals(calls.toString(), 9, frequency(calls, "i2"));

        cluster.stop("i2", false);
        // After i2 stops normally, every call goes to i1.
        assertEquals(nCopies(6, "i1"), client.calls(ROUND_ROBIN, 6));
        // i2 is restarted with a null cluster service; its root already exists, so the first
        // configuration, weight 75 included, is reused.
        cluster.server("i2", tcp[2], http[2], null);
        awaitMember(client, "i2");
    }

    @Test
    public void dmsMembersShareCallsSkipADeadMemberAndKeepTheListOverRestart() throws Exception {
        cluster = ClusterProcesses.onLoopback(tmp.getRoot().toPath());
        ports();
        String dms = clusterService("multicast-enabled='false' dms-address='127.0.0.1' dms-port='" + cluster.dms() + "'");
        // Servers fetch from the dms every second, so a rejoining member can show up within the
        // wait in awaitMember.
        String fetchEverySecond = "-Dcom.talvazo.enterprise.ejb.cluster.service.dms.fetchInterval=1";
        cluster.server("d1", tcp[1], http[1], dms, fetchEverySecond);
        cluster.server("d2", tcp[2], http[2], dms, fetchEverySecond);

        Client client = cluster.client(url(1));
        List<String> calls = client.calls(ROUND_ROBIN, 6);
        // With two members, 6 round-robin calls give d2 exactly 3.
        assertEquals(calls.toString(), 3, frequency(calls, "d2"));

        // d2 stops answering without telling the admin server: it is reported and skipped
        cluster.stop("d2", true);
        assertEquals(nCopies(6, "d1"), client.calls(ROUND_ROBIN, 6));
        String log = client.log();
        // Either message in the client log shows that the client noticed the dead endpoint.
        assertTrue(log, log.contains("127.0.0.1:" + tcp[2] + " is broken") || log.contains("refused by 127.0.0.1:" + tcp[2]));
        cluster.server("d2", tcp[2], http[2], null, fetchEverySecond);
        awaitMember(client, "d2");

        // stopped, d2 keeps its members in services.json and starts with them while the admin server is away
        cluster.stop("d2", false);
        cluster.stop("dms", false);
        cluster.server("d2", tcp[2], http[2], null, fetchEverySecond);
        // A new client given only d2 still reaches d1 for half of its calls, so d2 has its members
        // without the dms.
        calls = cluster.client(url(2)).calls(ROUND_ROBIN, 6);
        assertEquals(calls.toString(), 3, frequency(calls, "d1"));
    }

    @Test
    public void withoutTheClusterServiceServersAnswerStandaloneAndClientsKeepToTheirEndpoints() throws Exception {
        cluster = ClusterProcesses.onLoopback(tmp.getRoot().toPath());
        ports();
        cluster.server("s1", tcp[1], http[1], "");
        cluster.server("s2", tcp[2], http[2], "");

        assertEquals(nCopies(6, "s1"), cluster.client(url(1)).calls(ROUND_ROBIN, 6));
        // With two endpoints and no cluster, the client balances over the list it was given: 3 of
        // 6 calls go to s2.
        List<String> calls = cluster.client(url(1) + "," + url(2)).calls(ROUND_ROBIN, 6);
        assertEquals(calls.toString(), 3, frequency(calls, "s2"));
    }

    /** A restarted member answers calls again within the client's checks. */
    private static void awaitMember(Client client, String name) throws Exception {
        // Polls up to 30 times, 4 calls per round and one second apart; if name never appears, the
        // assertion below fails.
        for (int i = 0; i < 30 && !client.calls(ROUND_ROBIN, 4).contains(name); i++) {
            Thread.sleep(1000);
        }
        List<String> calls = client.calls(ROUND_ROBIN, 4);
        // Round robin must then give name exactly 2 of the next 4 calls, so the member is fully
        // back rather than seen once.
        assertEquals(calls.toString(), 2, frequency(calls, name));
    }
}
