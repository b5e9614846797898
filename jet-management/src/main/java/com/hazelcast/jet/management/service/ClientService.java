package com.hazelcast.jet.management.service;

import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.connection.ClientConnectionManager;
import com.hazelcast.client.impl.HazelcastClientInstanceImpl;
import com.hazelcast.core.LifecycleEvent.LifecycleState;
import com.hazelcast.core.Member;
import com.hazelcast.instance.BuildInfoProvider;
import com.hazelcast.instance.JetBuildInfo;
import com.hazelcast.jet.impl.JetClientInstanceImpl;
import com.hazelcast.nio.Address;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The management center's view of its connection to the Jet cluster: whether the client is
 * connected, to which cluster and address, and the cluster's members.
 */
@Service
public class ClientService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientService.class);

    private final JetClientInstanceImpl client;
    private final ClientConfig clientConfig;

    public ClientService(JetClientInstanceImpl client, ClientConfig jetClientConfig) {
        this.client = client;
        this.clientConfig = jetClientConfig;
        client.getHazelcastClient().getLifecycleService().addLifecycleListener(event -> {
            if (event.getState() == LifecycleState.CLIENT_CONNECTED) {
                LOGGER.info("Connected to Jet cluster '{}'", getClusterName());
            } else if (event.getState() == LifecycleState.CLIENT_DISCONNECTED) {
                LOGGER.warn("Disconnected from Jet cluster '{}'", getClusterName());
            }
        });
    }

    /** Whether the client is running and holds its connection to a member of the cluster. */
    public boolean isConnected() {
        HazelcastClientInstanceImpl hz = client.getHazelcastClient();
        if (!hz.getLifecycleService().isRunning()) {
            return false;
        }
        ClientConnectionManager connectionManager = hz.getConnectionManager();
        return connectionManager.isAlive() && connectionManager.getOwnerConnection() != null;
    }

    /** The group name of the cluster the settings name. */
    public String getClusterName() {
        return clientConfig.getGroupConfig().getName();
    }

    /** The member addresses the settings name. */
    public List<String> getAddresses() {
        return Collections.unmodifiableList(clientConfig.getNetworkConfig().getAddresses());
    }

    /** The address of the member the client is connected through, or {@code null}. */
    public String getConnectedAddress() {
        if (!isConnected()) {
            return null;
        }
        Address address = client.getHazelcastClient().getConnectionManager().getOwnerConnectionAddress();
        return address == null ? null : address.getHost() + ':' + address.getPort();
    }

    /** The addresses of the cluster's members, empty while not connected. */
    public List<String> getMemberAddresses() {
        if (!isConnected()) {
            return Collections.emptyList();
        }
        return client.getCluster().getMembers().stream()
                     .map(Member::getAddress)
                     .map(a -> a.getHost() + ':' + a.getPort())
                     .collect(Collectors.toList());
    }

    /** The Jet version of the client library (the cluster must run the same major.minor). */
    public String getJetVersion() {
        JetBuildInfo jet = BuildInfoProvider.getBuildInfo().getJetBuildInfo();
        return jet == null ? null : jet.getVersion();
    }

    public JetClientInstanceImpl getClient() {
        return client;
    }
}
