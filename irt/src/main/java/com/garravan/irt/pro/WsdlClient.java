package com.garravan.irt.pro;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.pro.exception.ProApiException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

/**
 * Downloads the WSDL of an Enterprise Services Repository object (a message type or an external
 * definition) through the repository's read service. The object is addressed by the same read
 * parameters as its plain content, which synchronization stored on the tracked object; only the
 * method asks for the WSDL.
 */
@Slf4j
public class WsdlClient {

    private static final String READ_URL_TEMPLATE = "%s/rep/read/ext?%s";
    private static final String PLAIN_METHOD_PARAMETER = "method=PLAIN";
    private static final String WSDL_METHOD_PARAMETER = "method=WSDL";

    private final HttpClientsFactory httpClientsFactory;
    private final SSLConnectionSocketFactory sslSocketFactory;

    public WsdlClient(HttpClientsFactory httpClientsFactory, SSLConnectionSocketFactory sslSocketFactory) {
        this.httpClientsFactory = httpClientsFactory;
        this.sslSocketFactory = sslSocketFactory;
    }

    /**
     * Returns the WSDL bytes as the system sends them.
     *
     * @throws ProApiException when the tracked object has no read parameters or the system does not
     *                         answer with status 200
     */
    public byte[] downloadWsdl(ConnectionProperties properties, TrackedObject trackedObject) {
        log.debug("#downloadWsdl(ConnectionProperties properties, TrackedObject trackedObject): {}, {}", properties, trackedObject.getName());
        String readParameters = trackedObject.getDeserializedAdditionalData().getReadPayloadRequestParameters();
        if (StringUtils.isBlank(readParameters)) {
            throw new ProApiException(String.format("WSDL of %s can't be downloaded: the object has no read parameters", trackedObject.getName()));
        }
        String url = String.format(READ_URL_TEMPLATE, properties.getURL(), readParameters.replace(PLAIN_METHOD_PARAMETER, WSDL_METHOD_PARAMETER));

        HttpClient httpClient = httpClientsFactory.createHttpClient(sslSocketFactory);
        HttpResponse response = null;
        try {
            HttpGet httpGet = new HttpGet(url);
            String userToken = properties.getUsername() + ":" + properties.getPassword();
            httpGet.addHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(userToken.getBytes(StandardCharsets.UTF_8)));
            response = httpClient.execute(httpGet);
            byte[] content = IOUtils.toByteArray(response.getEntity().getContent());
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new ProApiException(String.format(
                    "Couldn't download WSDL of %s. Code: %d, Message: %s",
                    trackedObject.getName(), response.getStatusLine().getStatusCode(), new String(content, StandardCharsets.UTF_8)
                ));
            }
            return content;
        } catch (IOException ex) {
            throw new ProApiException(String.format("Couldn't download WSDL of %s: %s", trackedObject.getName(), ex.getMessage()), ex);
        } finally {
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(httpClient);
        }
    }
}
