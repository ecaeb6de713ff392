/*
 * Tracks the names of cluster members seen through DMS messages and forwards changes to a
 * registered endpoint. The constructor seeds the set with the local member. registerEndpoint must
 * be called before a handler gets non-empty input, since handlers call the endpoint without a null
 * check. Startup and ping add names, fetch treats its input as the full member list, and shutdown
 * does nothing. The shared set is changed under its lock, and the endpoint is called after the
 * lock is released.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint.dms;

import com.talvazo.ejb.spark.loadbalance.LoadBalanceInfo;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DmsReceiver {
    private DmsEndpoint endpoint;

    /**
     * Insertion-ordered names; every handler access is synchronized on this set.
     */
    private final Set<String> members = new LinkedHashSet<String>();

    public DmsReceiver(String currentMember) {
        members.add(currentMember);
    }

    public void registerEndpoint(DmsEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public class StartupHandler implements ReceiverHandler {

        @Override
        public void handle(Map<String, LoadBalanceInfo> loadBalanceInfos) {
            if (loadBalanceInfos == null || loadBalanceInfos.isEmpty()) {
                return;
            }

            // Copies the input so that changes to the caller's map do not alter what is forwarded.
            Map<String, LoadBalanceInfo> addLoadBalanceInfos = new LinkedHashMap<String, LoadBalanceInfo>(
                loadBalanceInfos);
            synchronized (members) {
                members.addAll(addLoadBalanceInfos.keySet());
            }
            if (!addLoadBalanceInfos.isEmpty()) {
                endpoint.membersJoin(addLoadBalanceInfos);
            }
        }
    }

    public class ShutdownHandler implements ReceiverHandler {

        /**
         * Ignores shutdown messages; in this class a name is removed only by the fetch handler.
         */
        @Override
        public void handle(Map<String, LoadBalanceInfo> loadBalanceInfos) {
        }
    }

    /**
     * Treats a ping exactly like a startup: the sender's entries are added and forwarded as joins.
     */
    public class PingHandler extends StartupHandler {
    }

    public class FetchHandler implements ReceiverHandler {
        @Override
        public void handle(Map<String, LoadBalanceInfo> loadBalanceInfos) {
            // Only null is ignored; an empty map is a full list and removes every known name,
            // including the local one.
            if (loadBalanceInfos == null) {
                return;
            }

            Map<String, LoadBalanceInfo> removeBalanceInfos = new LinkedHashMap<String, LoadBalanceInfo>();
            Map<String, LoadBalanceInfo> addLoadBalanceInfos = new LinkedHashMap<String, LoadBalanceInfo>(
                loadBalanceInfos);
            synchronized (members) {
                // Example: known {a, b}, input {b, c}: a is marked for removal, the set ends as
                // {b, c}, joins get {b, c} and leaves get {a}.
                for (String member : members) {
                    boolean contains = false;
                    for (String newName : addLoadBalanceInfos.keySet()) {
                        if (member.equals(newName)) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        removeBalanceInfos.put(member, loadBalanceInfos.get(member));
                    }
                }
                members.addAll(addLoadBalanceInfos.keySet());
                members.removeAll(removeBalanceInfos.keySet());
            }

            if (!addLoadBalanceInfos.isEmpty()) {
                endpoint.membersJoin(addLoadBalanceInfos);
            }
            if (!removeBalanceInfos.isEmpty()) {
                endpoint.membersLeave(removeBalanceInfos);
            }
        }
    }

    /**
     * Callback for one kind of DMS message, given a map from member name to load balance info.
     */
    public static interface ReceiverHandler {
        public void handle(Map<String, LoadBalanceInfo> loadBalanceInfos);
    }

}
