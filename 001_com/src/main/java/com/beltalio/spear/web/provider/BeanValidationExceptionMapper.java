/*
 * Turns a BeanValidationException into an HTTP 422 response whose body is JSON of the form
 * {"errors":{"form":{...}}}. The "form" object has one entry per constraint violation, keyed by
 * the violation's dotted property path and holding its message. As a JAX-RS @Provider, the runtime
 * invokes it whenever a resource throws that exception.
 */
package com.beltalio.spear.web.provider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.domain.exception.BeanValidationException;

import java.util.Iterator;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class BeanValidationExceptionMapper implements ExceptionMapper<BeanValidationException> {

  private static final Logger log = LoggerFactory.getLogger(BeanValidationExceptionMapper.class);

  @Override
  public Response toResponse(BeanValidationException e) {
    ObjectNode node = validationResultToObjectNode(e.getValidationResult());
    return Response.status(422).entity(node.toString()).build();
  }

  private ObjectNode validationResultToObjectNode(Set<? extends ConstraintViolation<?>> violations) {
    ObjectMapper objectMapper = new ObjectMapper();
    ObjectNode node = objectMapper.createObjectNode();
    ObjectNode errorsNode = node.putObject("errors");
    ObjectNode formErrorsNode = errorsNode.putObject("form");

    violations.forEach(violation -> {
      Path propertyPath = violation.getPropertyPath();
      Iterator<Path.Node> iterator = propertyPath.iterator();
      // Joins the path's node names with dots, so a path with nodes address and street becomes the
      // key "address.street".
      StringBuilder path = new StringBuilder(iterator.next().getName());
      while (iterator.hasNext()) {
        path.append(".").append(iterator.next().getName());
      }

      // If two violations share a path, the one met later in the set's iteration order overwrites
      // the earlier message.
      formErrorsNode.put(path.toString(), violation.getMessage());
    });

    return node;
  }
}
