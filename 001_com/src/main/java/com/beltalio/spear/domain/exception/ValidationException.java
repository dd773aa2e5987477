package com.beltalio.spear.domain.exception;

import com.beltalio.spear.web.utils.ErrorsBuilder;

/**
 * Carries the form errors collected while validating a DTO.
 */
public class ValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorsBuilder errorsBuilder;

    public ValidationException(ErrorsBuilder errorsBuilder) {
        this.errorsBuilder = errorsBuilder;
    }

    public ErrorsBuilder getErrorsBuilder() {
        return errorsBuilder;
    }
}
