/*
 * Collects several kinds of request and validation errors on a mutable builder and renders them as
 * a JSON object with a single "errors" field that groups them. Callers add field errors, custom
 * field messages, a form-wide error, general and text errors, and up to two root errors, then call
 * buildJson or buildErrorsNode. anyErrors and anyFormErrors let a caller check whether anything
 * was recorded before building. The two static methods bypass the builder state and produce an
 * "errors" object holding only an "alert" string.
 */
package com.beltalio.spear.web.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.tuple.Pair;
import com.beltalio.spear.model.enums.FormFieldError;
import com.beltalio.spear.model.enums.GeneralError;
import com.beltalio.spear.utils.json.NodeBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ErrorsBuilder {

    /**
     * A set, so adding the same text error twice emits it once, and the "text" array follows hash
     * order rather than the order of the calls.
     */
    private Set<GeneralError> textErrors = new HashSet<>();
    /**
     * Keyed by field name, so a second error for the same field replaces the first.
     */
    private Map<String, FormFieldError> formErrors = new HashMap<>();
    private GeneralError formGeneralError;
    private Map<String, String> customFormErrors = new HashMap<>();
    /**
     * Each setter call replaces the whole pair, so only the last id and error set are kept.
     */
    private Pair<Long, GeneralError> mainRootError;
    private Pair<Long, GeneralError> backupRootError;

    /**
     * A list, so general errors keep their call order and duplicates, unlike textErrors.
     */
    private List<GeneralError> generalErrors = new ArrayList<>();

    public static String buildCustomErrorAlertJson(String error) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        ObjectNode errorsNode = node.putObject("errors");
        errorsNode.put("alert", error);
        return node.toString();
    }

    public static String buildErrorAlertJson(GeneralError error) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();
        ObjectNode errorsNode = node.putObject("errors");
        errorsNode.put("alert", error.toString());
        return node.toString();
    }

    public void addCustomFormError(String field, String error) {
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
        // The "form" key appears only when a field error, a custom field message or a form-wide
        // error exists, so an empty form object is never emitted here.
        if (anyFormErrors()) {
            errorsNode.put("form", buildFormErrorsNode());
        }
        if (generalErrors.size() > 0) {
            ArrayNode generalErrorsNode = errorsNode.putArray("general");
            for (GeneralError error : generalErrors) {
                generalErrorsNode.add(error.toString());
            }
        }
        if (textErrors.size() > 0) {
            ArrayNode textErrorsNode = errorsNode.putArray("text");
            for (GeneralError error : textErrors) {
                textErrorsNode.add(error.toString());
            }
        }

        // When both are set, the main root error is the one shown
        if (mainRootError != null || backupRootError != null) {
            ObjectNode rootNode = errorsNode.putObject("root");
            if (mainRootError != null) {
                // The long id is written as a JSON string, so id 42 becomes "42".
                rootNode.put("id", mainRootError.getFirst().toString());
                rootNode.put("text", mainRootError.getSecond().toString());
            } else if (backupRootError != null) {
                rootNode.put("id", backupRootError.getFirst().toString());
                rootNode.put("text", backupRootError.getSecond().toString());
            }
        }
        return node;
    }

    public ObjectNode buildFormErrorsNode() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode formErrorsNode = mapper.createObjectNode();
        // With no form errors recorded, this returns an empty object instead of adding any keys.
        if (anyFormErrors()) {
            for (Map.Entry<String, FormFieldError> entry : formErrors.entrySet()) {
                formErrorsNode.put(entry.getKey(), entry.getValue().toString());
            }
            // Custom messages are put after the enum field errors, so if a field has both, the
            // custom text overwrites the enum value in the output.
            for (Map.Entry<String, String> entry : customFormErrors.entrySet()) {
                formErrorsNode.put(entry.getKey(), entry.getValue());
            }
            NodeBuilder.put(formErrorsNode, "_error", formGeneralError);
        }
        return formErrorsNode;
    }

    /**
     * This is true if any of the seven error sources has content, including a backup root error
     * alone.
     */
    public Boolean anyErrors() {
        return !formErrors.isEmpty() || !customFormErrors.isEmpty() || formGeneralError != null
                || !generalErrors.isEmpty() || !textErrors.isEmpty() || mainRootError != null || backupRootError != null;
    }

    public Boolean anyFormErrors() {
        return !formErrors.isEmpty() || !customFormErrors.isEmpty() || formGeneralError != null;
    }

}
