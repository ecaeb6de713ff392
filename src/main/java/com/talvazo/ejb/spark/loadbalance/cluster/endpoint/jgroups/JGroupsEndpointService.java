/*
 * Builds the JGroups pieces for one cluster instance and wires them together. init first creates
 * the receiver, then a channel named after the instance that delivers to that receiver, then the
 * endpoint over that channel, and finally registers the endpoint back on the receiver. This order
 * is needed because the channel needs the receiver and the endpoint needs the channel. If channel
 * setup throws, the error is only logged, leaving the endpoint with a null or partly configured
 * channel. Fetching and persistence are reported as off.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint.jgroups;

import com.talvazo.ejb.spark.loadbalance.cluster.endpoint.AbstractEndpointService;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfo;
import com.talvazo.enterprise.appserver.common.util.StringUtils;
import org.jgroups.JChannel;
import org.jgroups.protocols.UDP;
import org.jgroups.protocols.pbcast.GMS;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;

public class JGroupsEndpointService extends AbstractEndpointService {
    /**
     * Protocol stack configuration, read once at class load from a system property, with udp.xml
     * as the default.
     */
    private static final String propsFile = System.getProperty("com.talvazo.enterprise.ejb.cluster.service.jgroups.props", "udp.xml");

    private JChannel channel;

    private JGroupsReceiver receiver;

    public JGroupsEndpointService(ClusterInfo clusterInfo) {
        this.clusterInfo = clusterInfo;
    }

    @Override
    public void init(Properties props) {
        initReceiver();
        initChannel();
        initEndpoint();
    }

    private void initReceiver() {
        receiver = new JGroupsReceiver(clusterInfo.getInstanceName());
    }

    private void initChannel() {
        try {
            channel = new JChannel(propsFile);
            channel.setName(clusterInfo.getInstanceName());
            channel.setReceiver(receiver);
            configureProtocols(channel);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to initialize jchannel.", ex);
        }
    }

    private void configureProtocols(JChannel channel) throws UnknownHostException {
        // Expects GMS and UDP in the stack; if one is missing, findProtocol yields null and the
        // call throws, which initChannel logs.
        GMS gms = (GMS) channel.getProtocolStack().findProtocol("GMS");
        gms.setPrintLocalAddress(false);

        UDP udp = (UDP) channel.getProtocolStack().findProtocol("UDP");
        udp.setLogDiscardMessages(false);
        //Remove failure detection protocol from the jgroups protocol stack.
        channel.getProtocolStack().removeProtocol("FD_SOCK");

        udp.setMulticastAddress(InetAddress.getByName(clusterInfo.getMulticastAddress()));
        // A non-numeric port throws NumberFormatException, which initChannel logs.
        udp.setMulticastPort(Integer.parseInt(clusterInfo.getMulticastPort()));
        String unicastAddress = clusterInfo.getUnicastAddress();
        // A blank or wildcard bind address is replaced by the host name, so "::" binds to the
        // configured host; if that is also blank, UDP keeps its own bind address.
        if (StringUtils.isBlank(unicastAddress) || "0.0.0.0".equals(unicastAddress) ||
                "::".equals(unicastAddress) || "[::]".equals(unicastAddress) ||
                "0:0:0:0:0:0:0:0".equals(unicastAddress)) {
            unicastAddress = clusterInfo.getHostName();
        }
        if (!StringUtils.isBlank(unicastAddress)) {
            udp.setBindAddress(InetAddress.getByName(unicastAddress));
        }
        String unicastPort = clusterInfo.getUnicastPort();
        if (!StringUtils.isBlank(unicastPort)) {
            udp.setBindPort(Integer.parseInt(unicastPort));
        }
    }

    private void initEndpoint() {
        endpoint = new JGroupsEndpoint(clusterInfo, channel);
        // endpoint is the inherited field typed by the base class, so it is cast back for
        // registration.
        receiver.registerEndpoint((JGroupsEndpoint) endpoint);
    }

    @Override
    public boolean shouldFetch() {
        return false;
    }

    @Override
    public boolean shouldPersistence() {
        return false;
    }

    @Override
    public String getName() {
        return "jgroups-endpoint-service";
    }
}
