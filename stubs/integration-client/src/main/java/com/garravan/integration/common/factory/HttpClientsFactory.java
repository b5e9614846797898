// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.common.factory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import lombok.Getter;

/**
 * Builds the HTTP clients that every integration client uses, with the timeouts and proxy
 * settings of the installation. The on-premise variant goes through the cloud connector location
 * when one is configured.
 */
@Getter
public class HttpClientsFactory {

    /** Header by which the connectivity proxy picks the cloud connector location. */
    public static final String LOCATION_ID_HEADER = "SAP-Connectivity-SCC-Location_ID";

    private final boolean onPremise;
    private final boolean useProxyForConnections;
    private final int connectionRequestTimeout;
    private final int connectTimeout;
    private final int socketTimeout;
    private final String locationId;
    private final String sapAirKey;

    private HttpClientsFactory(boolean onPremise, boolean useProxyForConnections, int connectionRequestTimeout,
                               int connectTimeout, int socketTimeout, String locationId, String sapAirKey) {
        this.onPremise = onPremise;
        this.useProxyForConnections = useProxyForConnections;
        this.connectionRequestTimeout = connectionRequestTimeout;
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.locationId = locationId;
        this.sapAirKey = sapAirKey;
    }

    public static HttpClientsFactory getForOnPremiseIntegration(boolean useProxyForConnections, int connectionRequestTimeout,
                                                                int connectTimeout, int socketTimeout, String locationId,
                                                                String sapAirKey) {
        return new HttpClientsFactory(true, useProxyForConnections, connectionRequestTimeout, connectTimeout, socketTimeout,
            locationId, sapAirKey);
    }

    public static HttpClientsFactory getForOnCloudIntegration(boolean useProxyForConnections, int connectionRequestTimeout,
                                                              int connectTimeout, int socketTimeout, String sapAirKey) {
        return new HttpClientsFactory(false, useProxyForConnections, connectionRequestTimeout, connectTimeout, socketTimeout,
            null, sapAirKey);
    }

    public RequestConfig getRequestConfig() {
        return RequestConfig.custom()
            .setConnectionRequestTimeout(connectionRequestTimeout)
            .setConnectTimeout(connectTimeout)
            .setSocketTimeout(socketTimeout)
            .build();
    }

    /**
     * A builder with the timeouts, the proxy (taken from the JVM's proxy system properties when
     * proxying is on) and the location header set; callers may add to it.
     */
    public HttpClientBuilder getHttpClientBuilder() {
        HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(getRequestConfig());
        if (useProxyForConnections) {
            builder.useSystemProperties();
        }
        List<Header> headers = new ArrayList<>();
        if (onPremise && locationId != null && !locationId.isEmpty()) {
            headers.add(new BasicHeader(LOCATION_ID_HEADER, locationId));
        }
        builder.setDefaultHeaders(headers);
        return builder;
    }

    public CloseableHttpClient createHttpClient() {
        return getHttpClientBuilder().build();
    }

    public CloseableHttpClient createHttpClient(SSLConnectionSocketFactory sslSocketFactory) {
        return getHttpClientBuilder().setSSLSocketFactory(sslSocketFactory).build();
    }

    public RestTemplate createRestTemplate(ClientHttpRequestInterceptor... interceptors) {
        RestTemplate restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(createHttpClient()));
        if (interceptors != null && interceptors.length > 0) {
            restTemplate.getInterceptors().addAll(Arrays.asList(interceptors));
        }
        return restTemplate;
    }
}
