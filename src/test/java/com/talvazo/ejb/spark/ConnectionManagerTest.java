/*
 * Runs a real ConnectionManager subclass whose connections are fakes, so a test can script what
 * each port answers and then read which connections the manager keeps as broken. The answers map
 * is shared by all fake connections of a test and maps a port to a cluster name followed by member
 * ports. lbQuery turns an entry into members, and healthCheck is true only for ports that have an
 * entry. The factory hooks hand out a FakeConnection for every remote and remote health-check
 * connection, and isLocal treats no endpoint as local.
 */
package com.talvazo.ejb.spark;

import static org.junit.Assert.assertEquals;

import com.talvazo.ejb.spark.client.AuthInvocationRequest;
import com.talvazo.ejb.spark.client.EJBInvocationRequest;
import com.talvazo.ejb.spark.client.LogoutInvocationRequest;
import com.talvazo.ejb.spark.tcp.InvocationResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A load-balancing manager over endpoints that answer the cluster query and the health check as
 * each test scripts it, by port.
 */
public class ConnectionManagerTest {

    /** The cluster members each endpoint lists, as cluster name and ports; unlisted ports are down. */
    private final Map<Integer, String[]> answers = new HashMap<>();

    @Test
    public void membersOfAnotherClusterAreNotKeptAsBrokenConnections() throws Exception {
        // Port 3001 answers for cluster c1 with itself as the only member, so the manager built
        // next is expected to report c1.
        answers.put(3001, new String[] {"c1", "3001"});
        ConnectionManager manager = new Manager(3001);
        assertEquals("c1", manager.getClusterName());

        // the endpoint breaks, then answers for another cluster whose member on 4002 is down
        manager.report(manager.getConnections().get(0));
        // Now 3001 answers for c2 with a single member on 4002; 4002 has no entry, so its lbQuery
        // throws and its healthCheck is false.
        answers.put(3001, new String[] {"c2", "4002"});
        manager.select(false);
        List<Integer> broken = new ArrayList<>();
        for (SparkConnection conn : manager.getBrokenConnections()) {
            broken.add(conn.getTarget().getConnectionInfo().getPort());
        }
        // Only the reported 3001 connection may stay broken; the down member of the other cluster
        // on 4002 must not be added to the list.
        assertEquals(Arrays.asList(3001), broken);
    }

    /**
     * Builds a member as lbQuery reports it: loopback address, the given port and a fixed weight
     * of 100.
     */
    private static ClusterInstanceInfo target(String clusterName, int port) {
        ClusterInstanceInfo target = new ClusterInstanceInfo();
        target.setClusterName(clusterName);
        target.setConnectionInfo(new ConnectionInfo("127.0.0.1", port));
        target.setWeight(100);
        return target;
    }

    /**
     * An inner class, not static, so the FakeConnection instances it creates can read the test's
     * answers map; descriptor in the factory methods is a field inherited from ConnectionManager.
     */
    private class Manager extends ConnectionManager {
        Manager(int port) throws Exception {
            super(descriptor(port));
        }

        @Override
        protected boolean isLocal(ConnectionInfo connectionInfo) {
            return false;
        }

        @Override
        protected SparkConnection createLocalConnection(ClusterInstanceInfo target) {
            return null;
        }

        @Override
        protected SparkConnection createRemoteConnection(ClusterInstanceInfo target) {
            return new FakeConnection(target, descriptor);
        }

        @Override
        protected SparkConnection createRemoteHealthCheckConnection(ClusterInstanceInfo target) {
            return new FakeConnection(target, descriptor);
        }
    }

    /**
     * Fills the descriptor field by field: one loopback endpoint, a 120000 ms check interval,
     * empty properties and SPARK serialization.
     */
    private static ConnectionDescriptor descriptor(int port) {
        ConnectionDescriptor descriptor = new ConnectionDescriptor();
        descriptor.protocol = SparkProtocol.TCP;
        descriptor.endpoints = new ArrayList<>(Arrays.asList(new ConnectionInfo("127.0.0.1", port)));
        descriptor.lbEnabled = true;
        descriptor.lbPolicy = LBPolicy.REQUEST_ROUND_ROBIN;
        descriptor.checkInterval = 120000;
        descriptor.properties = new Hashtable();
        descriptor.serializationType = SerializationType.SPARK;
        return descriptor;
    }

    /**
     * A connection whose only working calls are lbQuery and healthCheck, both driven by the
     * answers entry for its own target port; the invocation, JNDI, login and logout calls throw
     * UnsupportedOperationException, so a test fails if the manager tries one.
     */
    private class FakeConnection extends SparkConnection {
        FakeConnection(ClusterInstanceInfo target, ConnectionDescriptor descriptor) {
            super(target, descriptor);
        }

        private String[] answer() {
            // Looked up on every call, so changing answers mid-test changes what an
            // already-created connection reports.
            return answers.get(target.getConnectionInfo().getPort());
        }

        @Override
        public List<ClusterInstanceInfo> lbQuery() throws Throwable {
            String[] answer = answer();
            if (answer == null) {
                // An unlisted port is down, and its query fails the way a lost connection would.
                throw new IOException("down");
            }
            List<ClusterInstanceInfo> members = new ArrayList<>();
            // Index 0 is the cluster name, so member ports start at 1; {"c2", "4002"} yields one
            // c2 member on port 4002.
            for (int i = 1; i < answer.length; i++) {
                members.add(target(answer[0], Integer.parseInt(answer[i])));
            }
            return members;
        }

        @Override
        public boolean healthCheck() {
            return answer() != null;
        }

        @Override
        public Object jndiRequest(String method, Object[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object invoke(EjbLocator ejbLocator, EJBInvocationRequest req) {
            throw new UnsupportedOperationException();
        }

        @Override
        public InvocationResponse authenticate(AuthInvocationRequest request) {
            throw new UnsupportedOperationException();
        }

        @Override
        public InvocationResponse logout(LogoutInvocationRequest request) {
            throw new UnsupportedOperationException();
        }
    }
}
