/*
 * Assembles a NiagaraRequestDto step by step. A static factory per HTTP method fixes the method
 * and path. withQuery and withParams merge entries into the request's parameter map, and entity
 * serialises the body through a shared Jackson mapper that reads JAXB annotations. build hands
 * back the same DTO the builder has been changing. A parameter added later replaces an earlier one
 * with the same name, so the order of withQuery and withParams calls matters.
 */
package com.fendenex.environet.evo.jaxrs;

import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.MarshalException;

/**
 * Builds requests for the Niagara server: NiagaraRequestBuilder.put("/alarms").withQuery(q)
 * .entity(dto).build(). Bodies are written as JSON with the DTOs' JAXB names.
 */
public final class NiagaraRequestBuilder {

    /**
     * One mapper is shared by every builder; a configured Jackson ObjectMapper can be used from
     * many threads, and the JAXB module makes it write the DTOs' JAXB names.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JaxbAnnotationModule());

    /**
     * Each builder owns one request and mutates it; build returns this object rather than a copy,
     * so later builder calls still change it.
     */
    private final NiagaraRequestDto request = new NiagaraRequestDto();

    private NiagaraRequestBuilder(String method, String path) {
        request.setMethod(method);
        request.setPath(path);
    }

    public static NiagaraRequestBuilder get(String path) {
        return new NiagaraRequestBuilder("GET", path);
    }

    public static NiagaraRequestBuilder put(String path) {
        return new NiagaraRequestBuilder("PUT", path);
    }

    public static NiagaraRequestBuilder post(String path) {
        return new NiagaraRequestBuilder("POST", path);
    }

    public static NiagaraRequestBuilder patch(String path) {
        return new NiagaraRequestBuilder("PATCH", path);
    }

    public static NiagaraRequestBuilder delete(String path) {
        return new NiagaraRequestBuilder("DELETE", path);
    }

    /** Adds the query's paging, ordering, filter and selection as request parameters. */
    public NiagaraRequestBuilder withQuery(Query query) {
        if (query != null) {
            // putAll replaces any value already stored under the same key.
            request.getParams().putAll(QueryBuilder.toRequestParameters(query));
        }
        return this;
    }

    public NiagaraRequestBuilder withParams(Map<String, String> params) {
        if (params != null) {
            request.getParams().putAll(params);
        }
        return this;
    }

    /** Sets the body to the object written as JSON. */
    public NiagaraRequestBuilder entity(Object entity) throws JAXBException {
        try {
            // A null entity clears the body rather than writing the JSON literal null.
            request.setBody(entity == null ? null : MAPPER.writeValueAsString(entity));
        } catch (Exception e) {
            // The entity is non-null here because a null entity never reaches the mapper; the
            // Jackson failure is rethrown as a checked MarshalException with the original error as
            // its cause.
            MarshalException marshalException = new MarshalException("Cannot write " + entity.getClass().getSimpleName());
            marshalException.initCause(e);
            throw marshalException;
        }
        return this;
    }

    public NiagaraRequestDto build() {
        return request;
    }
}
