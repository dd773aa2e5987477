package com.beltalio.spear.web.utils;

import com.beltalio.spear.domain.entity.enums.FormFieldError;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The 422 bodies that the REST resources answer with: form errors under "form" with "_error",
 * root errors, alert and upload errors.
 */
public class ErrorsBuilderTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void formErrorsCarryTheirCodesAndTheGeneralFormError() throws Exception {
        ErrorsBuilder errors = new ErrorsBuilder();
        assertFalse(errors.anyErrors());
        errors.addFormError("name", FormFieldError.MISSING_VALUE);
        errors.addCustomFormError("priority", "FORM_ERROR.TOO_BIG");
        errors.setFormGeneralError(GeneralError.MISSING_SWITCH);
        errors.setMainRootError(7L, GeneralError.INVALID_PATH);

        JsonNode node = mapper.readTree(errors.buildJson()).get("errors");
        assertEquals("FORM_ERROR.MISSING_VALUE", node.get("form").get("name").asText());
        assertEquals("FORM_ERROR.TOO_BIG", node.get("form").get("priority").asText());
        assertEquals("GENERAL_ERROR.MISSING_SWITCH", node.get("form").get("_error").asText());
        assertEquals("7", node.get("root").get("id").asText());
        assertEquals("GENERAL_ERROR.INVALID_PATH", node.get("root").get("text").asText());
        assertTrue(errors.anyErrors());
    }

    @Test
    public void alertAndUploadErrorsNameTheGeneralError() throws Exception {
        assertEquals("GENERAL_ERROR.INVALID_KEY",
                mapper.readTree(ErrorsBuilder.buildErrorAlertJson(GeneralError.INVALID_KEY)).get("errors").get("alert").asText());
        JsonNode upload = mapper.readTree(ErrorsBuilder.buildUploadErrorJson(GeneralError.INVALID_KEY));
        assertEquals("GENERAL_ERROR.INVALID_KEY", upload.get("upload_error").asText());
        assertEquals("GENERAL_ERROR.INVALID_KEY", upload.get("flash_error").asText());
    }
}
