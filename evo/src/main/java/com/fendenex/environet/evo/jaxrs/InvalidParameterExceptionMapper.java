package com.fendenex.environet.evo.jaxrs;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * A value the code refused: 400 Bad Request with the message of its key, in the user's locale.
 */
@Provider
public class InvalidParameterExceptionMapper implements ExceptionMapper<InvalidParameterException> {

    @Override
    public Response toResponse(InvalidParameterException exception) {
        return Response.status(Response.Status.BAD_REQUEST).entity(exception.getLocalizedMessage())
                .type(MediaType.TEXT_PLAIN_TYPE).build();
    }
}
