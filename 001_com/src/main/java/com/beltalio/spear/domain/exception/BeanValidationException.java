package com.beltalio.spear.domain.exception;

import java.util.Set;

import javax.validation.ConstraintViolation;

/**
 * Carries every constraint violation found on a request object; mapped to HTTP 422.
 */
public class BeanValidationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final Set<? extends ConstraintViolation<?>> validationResult;

    public BeanValidationException(Set<? extends ConstraintViolation<?>> validationResult) {
        this.validationResult = validationResult;
    }

    public Set<? extends ConstraintViolation<?>> getValidationResult() {
        return validationResult;
    }
}
