/*
 * Holds the endpoint service logic shared by subclasses. On start it can reload remembered members
 * from a JSON file into the endpoint's member map before starting the endpoint. On stop it shuts
 * the endpoint down before it can write the members back. Service lists are built on demand: an
 * optional fetch, then the endpoint's load balance entries, each mapped to a ClusterInstanceInfo
 * with its HTTP or TCP connection. endpoint and clusterInfo are not assigned here and must be set
 * before these methods run; socket handling does nothing.
 */
package com.talvazo.ejb.spark.loadbalance.cluster.endpoint;

import com.talvazo.ejb.spark.ClusterInstanceInfo;
import com.talvazo.ejb.spark.loadbalance.LoadBalanceInfo;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfo;
import com.talvazo.ejb.spark.loadbalance.cluster.info.ClusterInfoConstants;
import com.talvazo.enterprise.ejb.server.ServiceException;
import com.talvazo.enterprise.ejb.util.LogCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.JsonStructure;
import javax.json.JsonValue;

public abstract class AbstractEndpointService implements EndpointService {

    protected static final Logger logger = Logger.getLogger(LogCategory.EJB.getName());

    protected Endpoint endpoint;
    protected ClusterInfo clusterInfo;

    private String servicesFileName = "services.json";
    private String repositoryDir = "repository/cluster";
    /**
     * Read once at construction; if the property is unset this is null and Paths.get throws, which
     * loadServices and persistenceServices catch and log.
     */
    private String instanceRoot = System.getProperty("com.talvazo.instanceRoot");

    private PersistenceHelper persistenceHelper = new PersistenceHelper();

    /**
     * do nothing
     */
    @Override
    public void service(InputStream in, OutputStream out) throws ServiceException, IOException {
    }

    @Override
    public void service(Socket socket) throws ServiceException, IOException {
    }

    /**
     * return ""
     */
    @Override
    public String getIP() {
        return "";
    }

    /**
     * return -1
     */
    @Override
    public int getPort() {
        return -1;
    }

    @Override
    public void start() throws ServiceException {
        // Loading before endpoint.startup puts remembered members into the map before the endpoint
        // begins working with it.
        if (shouldPersistence()) {
            loadServices();
        }
        endpoint.startup();
    }

    @Override
    public void stop() throws ServiceException {
        endpoint.shutdown();
        if (shouldPersistence()) {
            persistenceServices();
        }
    }

    @Override
    public void fetchServices() {
        if (!shouldFetch()) {
            return;
        }

        endpoint.fetch();
    }

    @Override
    public void loadServices() {
        try {
            File file = getServicesFile();
            // getServicesFile creates an empty file when none exists, so a first start finds
            // length 0 and returns without parsing.
            if (file.length() <= 0) {
                return;
            }

            JsonStructure jsonStructure;
            try (FileInputStream inputStream = new FileInputStream(file)) {
                jsonStructure = persistenceHelper.parseJsonStructure(
                        inputStream, persistenceHelper.getCharset());
            }
            Map<String, LoadBalanceInfo> infos =
                    persistenceHelper.buildInstanceMap(jsonStructure, LoadBalanceInfo.class);

            if (infos == null) {
                return;
            }

            // The local entry is dropped so a saved copy cannot overwrite the live information the
            // endpoint seeded for this instance.
            infos.remove(clusterInfo.getInstanceName());

            Map<String, LoadBalanceInfo> currentMembers = endpoint.getCurrentMembers();
            currentMembers.putAll(infos);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to load services!", ex);
        }
    }

    @Override
    public void persistenceServices() {
        try {
            Map<String, LoadBalanceInfo> currentMembers = endpoint.getCurrentMembers();
            // A copy, taken under the live map's lock, is written without the local instance.
            synchronized (currentMembers) {
                currentMembers = new HashMap<>(currentMembers);
            }
            // Removing from the copy leaves the live map untouched; with no other members nothing
            // is written, so an earlier file stays as it was.
            currentMembers.remove(clusterInfo.getInstanceName());

            if (currentMembers.isEmpty()) {
                return;
            }

            File file = getServicesFile();
            JsonValue jsonValue = persistenceHelper.buildMapJsonValue(currentMembers);

            String jsonString = persistenceHelper.generateJsonString(jsonValue);

            // FileOutputStream truncates the file, so the JSON, encoded with the helper's charset,
            // replaces any previous content.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(jsonString.getBytes(persistenceHelper.getCharset()));
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Failed to persistence services!", ex);
        }
    }

    protected File getServicesFile() throws IOException {
        // Resolves to <instanceRoot>/repository/cluster/services.json, creating the directories
        // and an empty file on first use.
        Path path = Paths.get(instanceRoot, repositoryDir, servicesFileName);
        File file = path.toFile();

        ensureFileExists(file);

        return file;
    }

    private void ensureFileExists(File file) throws IOException {
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        if (!file.exists()) {
            file.createNewFile();
        }
    }

    @Override
    public List<ClusterInstanceInfo> getHttpServices() {
        return buildServiceList(false);
    }

    @Override
    public List<ClusterInstanceInfo> getTcpServices() {
        return buildServiceList(true);
    }

    private List<ClusterInstanceInfo> buildServiceList(boolean isTcpService) {
        // Every list request may first ask the endpoint to fetch fresh member data, when
        // shouldFetch allows it.
        fetchServices();

        List<LoadBalanceInfo> loadBalances = endpoint.getLoadBalances();
        if (loadBalances == null || loadBalances.isEmpty()) {
            return new ArrayList<>();
        }

        List<ClusterInstanceInfo> list = new ArrayList<>(loadBalances.size());
        for (LoadBalanceInfo info : loadBalances) {
            ClusterInstanceInfo clusterInstanceInfo = new ClusterInstanceInfo();
            // Since && binds tighter than ||, the cluster name is set for a standalone instance
            // whose cluster is not the virtual one, or for any cluster instance; otherwise it
            // stays unset.
            if (clusterInfo.isAloneInstance() && !ClusterInfoConstants.VIRTUAL_CLUSTER_NAME.equals(clusterInfo.getClusterName())
                    || clusterInfo.isClusterInstance()) {
                clusterInstanceInfo.setClusterName(clusterInfo.getClusterName());
            }

            clusterInstanceInfo.setWeight(info.getWeight());
            // TCP lists take the Spark connection info and HTTP lists the HTTP one; the weight is
            // copied in both cases.
            clusterInstanceInfo.setConnectionInfo(isTcpService ? info.getSparkConnectionInfo()
                    : info.getHttpConnectionInfo());

            list.add(clusterInstanceInfo);
        }

        return list;
    }

}
