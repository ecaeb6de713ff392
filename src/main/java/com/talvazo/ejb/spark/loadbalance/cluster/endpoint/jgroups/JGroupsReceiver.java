/*
 * Turns JGroups callbacks into endpoint calls and keeps its own set of member address strings,
 * seeded with the local instance name. Messages the endpoint accepts are passed to process. For
 * state transfer, the sender writes the endpoint's map or an empty marker when there is none, and
 * the receiver reads it through a class-filtered stream. Ordinary views are diffed against the set
 * into join and leave sets, and merge views go to mergeView. A suspected address is dropped and
 * reported as a failure; registerEndpoint must be called before any callback.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint.jgroups;

import com.talvazo.ejb.spark.ConnectionInfo;
import com.talvazo.ejb.spark.loadbalance.LoadBalanceInfo;
import org.jgroups.Address;
import org.jgroups.MergeView;
import org.jgroups.Message;
import org.jgroups.ReceiverAdapter;
import org.jgroups.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Receiver for jgroups callback methods.
 * Received messages, state transfers and view changes are dispatched to the jgroups endpoint.
 */
public class JGroupsReceiver extends ReceiverAdapter {
    private JGroupsEndpoint endpoint;

    /**
     * Address strings, guarded by this set's own monitor.
     */
    private final Set<String> members = new LinkedHashSet<String>();

    public JGroupsReceiver(String currentMember) {
        members.add(currentMember);
    }

    public void registerEndpoint(JGroupsEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void receive(Message msg) {
        // Deserializes with the thread's context class loader so application classes resolve.
        Object object = msg.getObject(Thread.currentThread().getContextClassLoader());
        if (object != null && object instanceof Serializable
                && endpoint.needProcess((Serializable) object)) {
            endpoint.process((Serializable) object);
        }
    }

    public void getState(OutputStream output) throws Exception {
        Serializable serializable = endpoint.getState();
        if (serializable == null) {
            // A null state is written as an UnProcessSerializable, which setState recognizes and
            // skips.
            serializable = new UnProcessSerializable();
        }
        ObjectOutputStream oos = new ObjectOutputStream(output);
        oos.writeObject(serializable);
    }

    public void setState(InputStream input) throws Exception {
        ObjectInputStream ois = new JGroupsObjectInputStream(input);
        // The stream's filter rejects classes outside its list, so readObject throws on any other
        // content.
        Serializable serializable = (Serializable) ois.readObject();
        if (!(serializable instanceof UnProcessSerializable)) {
            endpoint.setState(serializable);
        }
    }

    public void suspect(Address address) {
        // Removed from the local set under the lock; the endpoint is notified after it is
        // released.
        String member = address.toString();

        synchronized (members) {
            members.remove(member);
        }
        endpoint.memberFail(member);
    }

    public void viewAccepted(View view) {
        // Merge views skip the diff below, so they leave the member set unchanged.
        if (view instanceof MergeView) {
            MergeView mergeView = (MergeView) view;
            endpoint.mergeView(mergeView.getSubgroups());
            return;
        }
        List<Address> newMembers = view.getMembers();

        Set<String> addMembers = new LinkedHashSet<String>();
        Set<String> removeMembers = new LinkedHashSet<String>();

        synchronized (members) {
            // Example: set {a, b}, view [b, c]: a goes to removeMembers and c to addMembers, the
            // set becomes {b, c}, then joins get {c} and leaves get {a}.
            for (String currentMember : members) {
                boolean contains = false;
                for (Address address : newMembers) {
                    if (currentMember.equals(address.toString())) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    removeMembers.add(currentMember);
                }
            }

            for (Address address : newMembers) {
                if (!members.contains(address.toString())) {
                    addMembers.add(address.toString());
                }
            }

            members.addAll(addMembers);
            members.removeAll(removeMembers);
        }

        // Endpoint calls happen after the lock is released.
        if (!addMembers.isEmpty()) {
            endpoint.membersJoin(addMembers);
        }
        if (!removeMembers.isEmpty()) {
            endpoint.membersLeave(removeMembers);
        }
    }

    /**
     * Empty marker class; named in the input filter so that it can be read back.
     */
    private static class UnProcessSerializable implements Serializable{}

    private static class JGroupsObjectInputStream extends ObjectInputStream {
        public JGroupsObjectInputStream(InputStream in) throws IOException {
            super(in);
            // Another member's state is the member map of getState or its empty marker, nothing else.
            setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                "java.util.HashMap;java.util.Map$Entry;java.lang.String;" + LoadBalanceInfo.class.getName()
                + ";" + ConnectionInfo.class.getName() + ";" + UnProcessSerializable.class.getName() + ";!*"));
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
            // Tries the context class loader first and falls back to default resolution if loading
            // fails.
            try {
                return Thread.currentThread().getContextClassLoader()
                    .loadClass(desc.getName());
            } catch (Exception e) {
                return super.resolveClass(desc);
            }
        }
    }
}
