/*
 * Status record built once from the client service and the build properties; it is a snapshot at
 * construction and does not follow later connection changes. Lombok @Data supplies the accessors
 * used to serialize it.
 */
package com.hazelcast.jet.management.dto;

import com.hazelcast.jet.management.service.ClientService;
import lombok.Data;
import org.springframework.boot.info.BuildProperties;

import java.time.Instant;
import java.util.List;

/** Answer of {@code /api/getConnectionStatus}: the connection to the cluster and this build. */
@Data
public class ConnectionStatus {
    private boolean connected;
    private String clusterName;
    private List<String> addresses;
    private String connectedAddress;
    private List<String> members;
    private String jetVersion;
    private String version;
    private Instant buildTime;

    /**
     * The first six fields come from ClientService at the moment of the call. The version and
     * build time come from BuildProperties, which holds the build's info rather than anything
     * about the cluster.
     */
    public ConnectionStatus(ClientService service, BuildProperties buildProperties) {
        this.connected = service.isConnected();
        this.clusterName = service.getClusterName();
        this.addresses = service.getAddresses();
        this.connectedAddress = service.getConnectedAddress();
        this.members = service.getMemberAddresses();
        this.jetVersion = service.getJetVersion();
        this.version = buildProperties.getVersion();
        this.buildTime = buildProperties.getTime();
    }
}
