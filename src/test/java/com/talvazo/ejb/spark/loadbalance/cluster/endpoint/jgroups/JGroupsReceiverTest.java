/*
 * Exercises a JGroupsReceiver for instance i1 wired to one JGroupsEndpoint, calling its callbacks
 * directly with views and state streams built in the test, without a running channel. Membership
 * is read back as the sorted names of the endpoint's current members.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint.jgroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talvazo.ejb.spark.loadbalance.Signal;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.jgroups.Address;
import org.jgroups.View;
import org.jgroups.util.NameCache;
import org.jgroups.util.UUID;
import org.junit.Test;

/**
 * What the jgroups callbacks of one member make of the views and state another member sends.
 */
public class JGroupsReceiverTest {

    private final JGroupsReceiver receiver = new JGroupsReceiver("i1");
    private final JGroupsEndpoint endpoint = new JGroupsEndpoint(clusterInfo("i1"), null);

    {
        // An instance initializer, so every test gets the receiver already registered with its
        // endpoint.
        receiver.registerEndpoint(endpoint);
    }

    @Test
    public void onlyMembersNewToTheViewJoin() {
        // i2 joins through the first view.
        receiver.viewAccepted(view("i1", "i2"));
        // i2 announces its shutdown, and i3 joins before i2 has left the view
        endpoint.process(new Signal(Signal.SHUTDOWN_SIGNAL, "i2"));
        // i2 is still in the view but is not new to it, so only i3 joins and i2 stays gone; view()
        // gives i2 a new random address here, so the expected result holds only if members are
        // matched by name.
        receiver.viewAccepted(view("i1", "i2", "i3"));
        assertEquals("[i1, i3]", new TreeSet<>(endpoint.getCurrentMembers().keySet()).toString());
    }

    @Test
    public void stateIsTheMemberMapAndNothingElse() throws Exception {
        JGroupsEndpoint other = new JGroupsEndpoint(clusterInfo("i2"), null);
        ByteArrayOutputStream state = new ByteArrayOutputStream();
        JGroupsReceiver otherReceiver = new JGroupsReceiver("i2");
        otherReceiver.registerEndpoint(other);
        // The state written by i2's receiver holds its own member, which setState adds to i1's
        // members.
        otherReceiver.getState(state);
        receiver.setState(new ByteArrayInputStream(state.toByteArray()));
        assertEquals("[i1, i2]", new TreeSet<>(endpoint.getCurrentMembers().keySet()).toString());

        Map<String, Object> members = new HashMap<>();
        members.put("i3", new ArrayList<>(Arrays.asList("127.0.0.1", 3003)));
        state = new ByteArrayOutputStream();
        // A plain HashMap holding an ArrayList, written with ObjectOutputStream, is state of the
        // wrong classes and must be refused with InvalidClassException.
        new ObjectOutputStream(state).writeObject(members);
        try {
            receiver.setState(new ByteArrayInputStream(state.toByteArray()));
            fail("state of other classes was read");
        } catch (InvalidClassException expected) {
        }
        // The refused state leaves the members as they were.
        assertEquals("[i1, i2]", new TreeSet<>(endpoint.getCurrentMembers().keySet()).toString());
    }

    private static ClusterInfo clusterInfo(String name) {
        ClusterInfo info = new ClusterInfo();
        info.setInstanceName(name);
        info.setClusterName("c1");
        // Only the name, cluster c1 and a weight of 100 are set.
        info.setLbWeight(100);
        return info;
    }

    private static View view(String... names) {
        List<Address> members = new ArrayList<>();
        for (String name : names) {
            // Each name gets a fresh random UUID registered in NameCache, so the same name has a
            // different address in each view.
            Address address = UUID.randomUUID();
            NameCache.add(address, name);
            members.add(address);
        }
        // The first member is the coordinator, and the view id is the member count.
        return new View(members.get(0), names.length, members);
    }
}
