package com.fendenex.environet.evo.jaxrs;

import java.io.IOException;
import java.util.HashMap;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

/**
 * This class examines the URL for a recognized
 * path extension (ie .csv, .xlsx, etc.) and sets the
 * appropriate HTTP headers for those formats.
 *
 */
@PreMatching
@Priority(1)
@Provider
public class PathExtensionToMimeTypeHeaderFilter implements ContainerRequestFilter {

    private final static HashMap<String, String> formatMap = new HashMap<>();

    static  {
        formatMap.put("csv", "text/csv");
        formatMap.put("xlsx", "application/vnd.ms-excel");
        formatMap.put("json", "application/json");
        formatMap.put("xml", "application/xml");
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // first see if we have an extension we recognize
        UriInfo uriInfo = requestContext.getUriInfo();
        String path = uriInfo.getPath();
        int extensionIndex = path.lastIndexOf('.');
        // the 0 check is because we don't want a weird URL that starts with a . to mess
        // this up.
        if (extensionIndex > 0) {
            String formatRequested = path.substring(extensionIndex + 1);
            String mimeType = formatMap.get(formatRequested);
            // if we found something, we have a recognized extension
            if (mimeType != null) {
                // figure out which header we should set it with
                if (requestContext.getMethod().equals("GET"))
                    requestContext.getHeaders().putSingle(HttpHeaders.ACCEPT, mimeType);
                else if (requestContext.getMethod().equals("POST"))
                    requestContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, mimeType);
                else if (requestContext.getMethod().equals("PUT"))
                    requestContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, mimeType);

                // now fix the URL to remove the extension
                UriBuilder requestUriBuilder = uriInfo.getRequestUriBuilder();
                path = uriInfo.getRequestUri().getPath();
                String newPath = path.substring(0, path.length() - (formatRequested.length() + 1));
                requestUriBuilder.replacePath(newPath);
                java.net.URI requestUri = requestUriBuilder.build();
                requestContext.setRequestUri(requestUri);
            }
        }
    }
}
