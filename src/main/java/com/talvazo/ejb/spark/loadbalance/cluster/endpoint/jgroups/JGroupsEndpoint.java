/*
 * Maintains the inherited currentMembers map from member name to load balance info by exchanging
 * Signal messages over a JGroups channel. startup connects, pulls the existing map from a peer by
 * state transfer, and then broadcasts a startup signal with the local info. shutdown broadcasts a
 * shutdown signal and then closes the channel. In process, a ping is answered to its sender with
 * an alive signal, while startup, alive and shutdown signals update the map. View changes arrive
 * through membersJoin and membersLeave as sets of names, which are added with null info or
 * removed; every change to the map is made under its lock.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint.jgroups;

import com.talvazo.ejb.spark.loadbalance.LoadBalanceInfo;
import com.talvazo.ejb.spark.loadbalance.Signal;
import com.talvazo.ejb.spark.loadbalance.cluster.endpoint.AbstractEndpoint;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfo;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.View;
import org.jgroups.util.NameCache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Jgroups endpoint implementation.
 *
 * Keeps the cluster members and their load balance info in currentMembers, sends
 * startup/shutdown/ping/alive signals over the jchannel, hands the current members
 * to new members (getState/setState) and re-announces itself when sub-groups merge.
 */
public class JGroupsEndpoint extends AbstractEndpoint implements JgroupsEndpointListener {
    /**
     * Supplied by the caller; connected in startup and closed in shutdown.
     */
    private JChannel channel;

    public JGroupsEndpoint(ClusterInfo clusterInfo, JChannel channel) {
        super(clusterInfo);
        this.channel = channel;
        fineLog("Success init endpoint for instance {0} in cluster {1}", instanceName, clusterName);
    }

    @Override
    public void startup() {
        try {
            channel.connect(clusterName);
            // Fetch the current member state from the cluster.
            channel.getState(null, 5000);
            // Broadcast only after the state transfer; receivers read the info back under the key
            // SPARK_LB_Endpoints.
            Signal signal = new Signal(Signal.STARTUP_SIGNAL, instanceName);
            Map<String, Serializable> memberDetails = signal.getMemberDetails();
            memberDetails.put("SPARK_LB_Endpoints", loadBalanceInfo);
            sendMessage(null, signal);
        } catch (Exception ex) {
            LOGGER.log(
                Level.WARNING,
                String.format(
                    "Exception occurred while sending start signal"),
                ex);
        }
    }

    @Override
    public void shutdown() {
        try {
            Signal signal = new Signal(Signal.SHUTDOWN_SIGNAL, instanceName);
            // Announced before close, since a closed channel cannot send.
            sendMessage(null, signal);
            channel.close();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, String.format(
                "Exception occurred while sending shutdown signal."), ex);
        }
    }

    @Override
    public void ping(String targetName) {
        try {
            Signal pingSignal = new Signal(Signal.PING_SIGNAL, instanceName);
            // If the name is not in the name cache, getByName returns null and the ping goes to
            // all members.
            sendMessage(targetName, pingSignal);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, String.format(
                    "Exception occurred while sending ping signal from %s in cluster %s to instance %s.", instanceName,
                    clusterName, targetName), ex);
        }
    }

    @Override
    public void fetch() {
        // IGNORE
    }

    @Override
    public void sendMessage(String dest, Serializable message) throws Exception {
        if (dest == null || dest.isEmpty()) {
            // Set dest as null to send to all members.
            channel.send(null, message);
        } else {
            channel.send(getByName(dest), message);
        }
    }

    /**
     * The address whose logical name is the given member name, or null when none is known.
     */
    private static Address getByName(String logicalName) {
        // Linear scan of the JGroups logical-name cache; if two addresses share a name, the first
        // in iteration order wins.
        for (Map.Entry<Address, String> entry : NameCache.getContents().entrySet()) {
            if (logicalName.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void membersJoin(Object members) {
        // Unchecked cast; the receiver passes a Set of address strings. New names get null info
        // until a startup or alive signal fills it, and existing entries keep theirs.
        Set<String> nameList = (Set<String>) members;
        if (nameList == null || nameList.isEmpty()) {
            return;
        }
        synchronized (currentMembers) {
            for (String name : nameList) {
                if (!currentMembers.containsKey(name)) {
                    currentMembers.put(name, null);
                    fineLog("Instance {0} joined the current cluster {1}.", name, clusterName);
                }
            }
        }
    }

    @Override
    public void membersLeave(Object members) {
        // Only names already present are removed; unknown names are skipped.
        Set<String> nameList = (Set<String>) members;
        if (nameList == null || nameList.isEmpty()) {
            return;
        }
        synchronized (currentMembers) {
            for (String name : nameList) {
                if (currentMembers.containsKey(name)) {
                    currentMembers.remove(name);
                    fineLog("Instance {0} left the current cluster {1}.", name, clusterName);
                }
            }
        }
    }

    @Override
    public void memberFail(Object member) {
        String name = (String) member;
        synchronized (currentMembers) {
            if (currentMembers.containsKey(name)) {
                currentMembers.remove(name);
                fineLog("Instance {0} left the current cluster {1} due to fail.", member, clusterName);
            }
        }
    }

    @Override
    public boolean needProcess(Serializable serializable) {
        // Anything other than a Signal is dropped by the receiver before it reaches process.
        return serializable instanceof Signal;
    }

    @Override
    public void process(Serializable serializable) {
        // Casting null gives null, so the check below catches a null message.
        Signal signal = (Signal) serializable;
        if (signal == null) {
            return;
        }
        String type = signal.getType();
        String memberToken = signal.getMemberToken();
        // Ping signal doesn't update the members, it is only answered with an alive signal.
        if (type.equals(Signal.PING_SIGNAL)) {
            try {
                Signal aliveSignal = new Signal(Signal.ALIVE_SIGNAL, instanceName);
                aliveSignal.getMemberDetails().put("SPARK_LB_Endpoints", loadBalanceInfo);
                sendMessage(memberToken, aliveSignal);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, String.format(
                    "Exception occurred while sending alive signal from %s in cluster %s  to instance %s.",
                    instanceName, clusterName, signal.getMemberToken()), ex);
            }
            return;
        }
        // A startup overwrites the entry even when its info is null; a shutdown removes only a
        // known name.
        synchronized (currentMembers) {
            if (type.equals(Signal.STARTUP_SIGNAL)) {
                LoadBalanceInfo info = (LoadBalanceInfo) signal.getMemberDetails().get(
                    "SPARK_LB_Endpoints");
                currentMembers.put(memberToken, info);
                fineLog("Instance {0} is active in the cluster {1} due to event {2}.", memberToken, clusterName,
                    Signal.STARTUP_SIGNAL);
            } else if (type.equals(Signal.SHUTDOWN_SIGNAL)) {
                if (currentMembers.containsKey(memberToken)) {
                    currentMembers.remove(memberToken);
                    fineLog("Instance {0} is inactive in the cluster {1} due to event {2}.", memberToken,
                        clusterName, Signal.SHUTDOWN_SIGNAL);
                }
            } else if (type.equals(Signal.ALIVE_SIGNAL)) {
                // Only update the member when its info differs from the stored one.
                LoadBalanceInfo newInfo = (LoadBalanceInfo) signal.getMemberDetails().get(
                        "SPARK_LB_Endpoints");
                LoadBalanceInfo currentInfo = currentMembers.get(memberToken);
                if (currentInfo == null || !currentInfo.equals(newInfo)) {
                    currentMembers.put(memberToken, newInfo);
                    fineLog("Instance {0} is active in the cluster {1} due to event {2}.", memberToken, clusterName,
                            Signal.ALIVE_SIGNAL);
                }
            }
        }
    }

    @Override
    public Serializable getState() {
        // a copy, so that a member joining or leaving meanwhile cannot break the state's writing
        synchronized (currentMembers) {
            // This map is what JGroupsReceiver serializes for a joining member's setState.
            return new HashMap<String, LoadBalanceInfo>(currentMembers);
        }
    }

    @Override
    public void setState(Serializable serializable) {
        // Merges and never removes: received entries add or replace local ones whose info differs,
        // and names known only locally stay.
        Map<String, LoadBalanceInfo> newMembers = (Map<String, LoadBalanceInfo>) serializable;
        if (newMembers == null || newMembers.isEmpty()) {
            return;
        }
        synchronized (currentMembers) {
            for (Map.Entry<String, LoadBalanceInfo> entry : newMembers.entrySet()) {
                String key = entry.getKey();
                LoadBalanceInfo newInfo = entry.getValue();
                LoadBalanceInfo currentInfo = currentMembers.get(key);
                if (currentInfo == null || !currentInfo.equals(newInfo)) {
                    currentMembers.put(key, newInfo);
                    fineLog("Instance {0} is active in the cluster {1} due to set state.", key, clusterName);
                }
            }
        }
        fineLog("Members after setState are: " + currentMembers + ".");
    }

    @Override
    public void mergeView(List<View> subGroups) {
        try {
            // Sides of a merged cluster may not know each other's info, so this member
            // rebroadcasts it; receivers update only entries that differ.
            Signal signal = new Signal(Signal.ALIVE_SIGNAL, instanceName);
            Map<String, Serializable> memberDetails = signal.getMemberDetails();
            memberDetails.put("SPARK_LB_Endpoints", loadBalanceInfo);
            sendMessage(null, signal);
            fineLog("MergeView received:" + subGroups + ".");
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, String.format("Exception occurred while merging state."), ex);
        }

    }
}
