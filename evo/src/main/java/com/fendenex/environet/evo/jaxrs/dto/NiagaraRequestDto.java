package com.fendenex.environet.evo.jaxrs.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * A request for the Niagara server's REST interface: method, path below the server URL, query
 * parameters and the JSON body.
 */
@Data
public class NiagaraRequestDto {
    private String method;
    private String path;
    private Map<String, String> params = new LinkedHashMap<>();
    private String body;
}
