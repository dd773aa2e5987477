/*
 * Collects errors of several kinds and serializes them into one JSON object under an "errors" key.
 * The optional "form", "general", "text" and "root" members appear only when their kind has
 * entries. Callers fill the builder through the add and set methods, then call buildJson or
 * buildErrorsNode, and can check anyErrors first. The static build*Json methods are standalone
 * helpers for single-alert or upload-error JSON and need no instance.
 */
package com.beltalio.spear.web.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.tuple.Pair;
import com.beltalio.spear.domain.entity.enums.FormFieldError;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.utils.json.NodeBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ErrorsBuilder {

  /**
   * A set, so adding the same error twice yields one entry in the "text" array, in no guaranteed
   * order.
   */
  private Set<GeneralError> textErrors;
  private Map<String, FormFieldError> formErrors;
  private GeneralError formGeneralError;
  private Map<String, String> customFormErrors;

  private Pair<Long, GeneralError> mainRootError;
  /**
   * Used only when mainRootError is unset.
   */
  private Pair<Long, GeneralError> backupRootError;

  /**
   * A list, unlike textErrors, so the "general" array keeps insertion order and duplicates.
   */
  private List<GeneralError> generalErrors;

  public ErrorsBuilder() {
    this.textErrors = new HashSet<>();
    this.formErrors = new HashMap<>();
    this.customFormErrors = new HashMap<>();
    this.generalErrors = new ArrayList<>();
  }

  public static String buildCustomErrorAlertJson(String error) {
    ObjectNode node = NodeBuilder.createNode();
    ObjectNode errorsNode = node.putObject("errors");
    errorsNode.put("alert", error);
    return node.toString();
  }

  public static String buildErrorAlertJson(GeneralError error) {
    ObjectNode node = NodeBuilder.createNode();
    ObjectNode errorsNode = node.putObject("errors");
    errorsNode.put("alert", error.toString());
    return node.toString();
  }

  public static String buildUploadErrorJson(GeneralError error) {
    ObjectNode node = NodeBuilder.createNode();
    // The same error is written under two keys, upload_error and flash_error.
    NodeBuilder.put(node, "upload_error", error);
    NodeBuilder.put(node, "flash_error", error);
    return node.toString();
  }

  public void addCustomFormError(String field, String error) {
    // A later call for the same field replaces the earlier message.
    customFormErrors.put(field, error);
  }

  public void addFormError(String field, FormFieldError error) {
    formErrors.put(field, error);
  }

  public void setFormGeneralError(GeneralError error) {
    formGeneralError = error;
  }

  public void addTextError(GeneralError error) {
    textErrors.add(error);
  }

  public void setMainRootError(long id, GeneralError mainRootError) {
    this.mainRootError = Pair.valueOf(id, mainRootError);
  }

  public void setBackupRootError(long id, GeneralError backupRootError) {
    this.backupRootError = Pair.valueOf(id, backupRootError);
  }

  public void generalFormError(GeneralError error) {
    generalErrors.add(error);
  }

  public String buildJson() {
    return buildErrorsNode().toString();
  }

  public ObjectNode buildErrorsNode() {
    ObjectMapper mapper = new ObjectMapper();
    ObjectNode node = mapper.createObjectNode();

    ObjectNode errorsNode = node.putObject("errors");

    if (anyFormErrors()) {
      errorsNode.put("form", buildFormErrorsNode());
    }

    if (this.generalErrors.size() > 0) {
      ArrayNode generalErrorsNode = errorsNode.putArray("general");
      for (GeneralError error : this.generalErrors) {
        generalErrorsNode.add(error.toString());
      }
    }

    if (this.textErrors.size() > 0) {
      ArrayNode textErrorsNode = errorsNode.putArray("text");
      for (GeneralError error : this.textErrors) {
        textErrorsNode.add(error.toString());
      }
    }

    // The main root error wins; the backup fills "root" only when no main error was set. The id is
    // written as a string, so id 42 becomes "42".
    if (mainRootError != null || backupRootError != null) {
      ObjectNode rootNode = errorsNode.putObject("root");

      if (this.mainRootError != null) {
        rootNode.put("id", this.mainRootError.getFirst().toString());
        rootNode.put("text", this.mainRootError.getSecond().toString());
      } else if (backupRootError != null) {
        rootNode.put("id", this.backupRootError.getFirst().toString());
        rootNode.put("text", this.backupRootError.getSecond().toString());
      }
    }

    return node;
  }

  public ObjectNode buildFormErrorsNode() {
    ObjectMapper mapper = new ObjectMapper();
    ObjectNode formErrorsNode = mapper.createObjectNode();

    // Returns an empty object when there are no form errors, so callers always get a node.
    if (anyFormErrors()) {
      for (Map.Entry<String, FormFieldError> entry : this.formErrors.entrySet()) {
        formErrorsNode.put(entry.getKey(), entry.getValue().toString());
      }

      // Custom messages are written after the enum-based ones, so for a field present in both maps
      // the custom text is kept.
      for (Map.Entry<String, String> entry : this.customFormErrors.entrySet()) {
        formErrorsNode.put(entry.getKey(), entry.getValue());
      }

      // The form-wide error goes under the key _error, alongside the field keys.
      NodeBuilder.put(formErrorsNode, "_error", formGeneralError);
    }

    return formErrorsNode;
  }

  /**
   * Covers every kind of error the builder holds, whereas anyFormErrors only checks the three that
   * feed the "form" object.
   */
  public Boolean anyErrors() {
    return  !formErrors.isEmpty() ||
            !customFormErrors.isEmpty() ||
            formGeneralError != null ||
            !generalErrors.isEmpty() ||
            !textErrors.isEmpty() ||
            mainRootError != null ||
            backupRootError != null;
  }

  public Boolean anyFormErrors() {
    return !formErrors.isEmpty() || !customFormErrors.isEmpty() || formGeneralError != null;
  }
}
