package com.beltalio.spear.domain.exception;

import com.beltalio.spear.web.utils.ErrorsBuilder;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Carries the form errors collected while validating a DTO; a REST call that throws it answers 422
 * with them.
 */
public class ValidationException extends WebApplicationException {
    private static final long serialVersionUID = 1L;

    public ValidationException(ErrorsBuilder errorsBuilder) {
        super(Response.status(422).entity(errorsBuilder.buildJson()).build());
    }
}
