/*
 * Renders a reportlet as an image. It fetches the reportlet's data, converts it into a Highcharts
 * chart config and wraps that in a request with CSS resources. The request is posted as JSON to an
 * export server on localhost, and the returned bytes are decoded into a `BufferedImage`. Chart CSS
 * is read from a configured file once and cached in static fields shared by all instances, and
 * styled mode is enabled only while that CSS is available.
 */
package com.fendenex.environet.evo.charts;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fendenex.environet.evo.EvoLogger;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;
import com.fendenex.environet.evo.charts.dto.HighchartsDto;
import com.fendenex.environet.evo.charts.dto.HighchartsRequestDto;
import com.fendenex.environet.evo.charts.svc.HighchartsService;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.svc.JndiService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.stereotype.Service;

/**
 * Client for requesting rendered charts from the Highcharts export service.
 */
@Service
public class HighchartsClient {

    private final HighchartsService highchartsService;
    private final ReportletDataService reportletDataService;
    private static final String HIGHCHARTS_URI = "http://localhost:7801";
    /**
     * Null until the CSS file has been read successfully.
     */
    private static String CSS;
    /**
     * Starts true and becomes false for good once the path is missing or reading fails. After
     * that, loading is never retried and charts are rendered without styled mode.
     */
    private static boolean CSS_AVAILABLE = true;

    public BufferedImage getChart(ReportletDto reportlet, Integer width, Integer height) throws IOException {
        BufferedImage result = null;
        ReportletDataDto data = reportletDataService.getReportletData(reportlet);
        // Runs before the chart is built so that `CSS_AVAILABLE` already reflects the load result
        // when styled mode is set below.
        loadCss();
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HighchartsDto chart = highchartsService.convertToHighchart(reportlet, data, width, height);
            chart.getChart().setStyledMode(CSS_AVAILABLE);
            HighchartsRequestDto request = new HighchartsRequestDto();
            request.setInfile(chart);
            request.setScale(2);
            HighchartsRequestDto.HighchartsResourcesDto resources = new HighchartsRequestDto.HighchartsResourcesDto();
            resources.setCss(CSS);
            request.setResources(resources);
            ObjectMapper mapper = new ObjectMapper();
            // Null fields are left out of the JSON. When the CSS was never loaded, for example,
            // the `css` resource is omitted rather than sent as null.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.addMixIn(PointDto.class, ChartTypeIgnore.class);
            String payload = mapper.writeValueAsString(request);
            HttpPost post = new HttpPost(HIGHCHARTS_URI);
            post.setEntity(new StringEntity(payload, StandardCharsets.UTF_8));
            post.setHeader("Content-Type", "application/json");
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    // The body is read in full before the status is checked. If the response has
                    // no entity at all, `result` stays null and null is returned.
                    byte[] responseBytes = EntityUtils.toByteArray(responseEntity);
                    int statusCode = response.getStatusLine().getStatusCode();
                    // Anything from 300 upward is an error. For example, a 404 throws with the
                    // server's reason phrase, while a 503 throws the generic message saying the
                    // service may be down.
                    if (statusCode >= 300) {
                        if (statusCode < 500) {
                            String serverMessage = response.getStatusLine().getReasonPhrase();
                            throw new IOException("Highcharts export server rejected request: " + serverMessage);
                        } else {
                            throw new IOException("Unable to get a response from Highcharts export server, make sure service is operational");
                        }
                    } else {
                        // `ImageIO.read` returns null if the bytes are not in a readable image
                        // format, so callers can still get null on success.
                        result = ImageIO.read(new ByteArrayInputStream(responseBytes));
                    }
                }
            }
        }
        return result;
    }

    private synchronized void loadCss() {
        // Does nothing once the CSS is cached or has been marked unavailable, so the file is read
        // at most once successfully.
        if (CSS == null && CSS_AVAILABLE) {
            String cssFilePath = JndiService.CSS_LOCATION;
            if (cssFilePath == null) {
                CSS_AVAILABLE = false;
            } else {
                try (Stream<String> stream = Files.lines(Paths.get(cssFilePath), StandardCharsets.UTF_8)){
                    StringBuilder contentBuilder = new StringBuilder();
                    // Lines are joined without separators, and every occurrence of
                    // "vui-dial-chart" is removed. For example, "a vui-dial-chart b" becomes "a
                    // b".
                    stream.forEach(s -> contentBuilder.append(s.replace("vui-dial-chart","")));
                    CSS = contentBuilder.toString();
                } catch (IOException e) {
                    // On a read failure, `CSS` stays null and styled mode is switched off for all
                    // later charts.
                    EvoLogger.severe("Unable to read css class for charts",e);
                    CSS_AVAILABLE = false;
                }
            }
        }
    }

    public HighchartsClient(HighchartsService highchartsService, ReportletDataService reportletDataService) {
        this.highchartsService = highchartsService;
        this.reportletDataService = reportletDataService;
    }
}
