package com.fendenex.environet.evo.jaxrs;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * A CSV file the code could not parse: 400 Bad Request with the message of its key, in the user's locale.
 */
@Provider
public class CsvParseExceptionMapper implements ExceptionMapper<CsvParseException> {

    @Override
    public Response toResponse(CsvParseException exception) {
        return Response.status(Response.Status.BAD_REQUEST).entity(exception.getLocalizedMessage())
                .type(MediaType.TEXT_PLAIN_TYPE).build();
    }
}
