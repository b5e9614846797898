package com.hazelcast.jet.management.config;

import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientConnectionStrategyConfig.ReconnectMode;
import com.hazelcast.jet.Jet;
import com.hazelcast.jet.impl.JetClientInstanceImpl;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The Jet client that ApiController and ClientService use, connected to the cluster that the
 * settings name:
 * <ul>
 *     <li>{@code jet.cluster.address}: member address(es), comma separated, e.g. {@code 127.0.0.1:5701}</li>
 *     <li>{@code jet.cluster.group-name}, {@code jet.cluster.group-password}: the cluster's group</li>
 * </ul>
 * The client starts without waiting for the cluster and keeps trying to (re)connect, so the service
 * comes up and answers (ConnectedFilter: "not connected") while no member is there.
 * Scheduling is enabled here for the metrics polling of MetricsStore.
 */
@Configuration
@EnableScheduling
public class JetClientConfiguration {

    @Bean(destroyMethod = "shutdown")
    public JetClientInstanceImpl jetClient(ClientConfig jetClientConfig) {
        return (JetClientInstanceImpl) Jet.newJetClient(jetClientConfig);
    }

    @Bean
    public ClientConfig jetClientConfig(@Value("${jet.cluster.address}") String[] addresses,
                                        @Value("${jet.cluster.group-name}") String groupName,
                                        @Value("${jet.cluster.group-password}") String groupPassword,
                                        @Value("${jet.cluster.connection-attempt-period-millis:3000}") int attemptPeriod) {
        ClientConfig config = new ClientConfig();
        config.getGroupConfig().setName(groupName).setPassword(groupPassword);
        for (String address : addresses) {
            config.getNetworkConfig().addAddress(address.trim());
        }
        config.getNetworkConfig()
              .setConnectionAttemptLimit(Integer.MAX_VALUE)
              .setConnectionAttemptPeriod(attemptPeriod);
        config.getConnectionStrategyConfig()
              .setAsyncStart(true)
              .setReconnectMode(ReconnectMode.ASYNC);
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.logging.type", "slf4j");
        config.setInstanceName("jet-management-client");
        return config;
    }
}
