package com.beltalio.spear.web.utils;

import com.beltalio.spear.domain.entity.enums.ValidationPattern;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.Test;

import static com.beltalio.spear.domain.entity.enums.FormFieldError.*;
import static org.junit.Assert.*;

/** Each validate call records its code in the ErrorsBuilder and returns it; null means the field passes. */
public class ValidationHelperTest {

    private final ObjectNode node = JsonParser.parse("{\"name\":\"Port_1\",\"empty\":\"\",\"none\":null,\"ip\":\"10.0.0.256\","
            + "\"mask\":\"255.255.255.0\",\"mac\":\"aa:BB:cc:00:11:22\",\"email\":\"a.b@example.com\",\"server\":\"cp.example.com:443\","
            + "\"hour\":\"24:00\",\"type\":\"DAY_OF_WEEK\",\"unit\":\"TBPS\",\"n\":50,\"text\":\"12a\"}");
    private final ErrorsBuilder eb = new ErrorsBuilder();

    @Test
    public void validFieldsAndAbsentOptionalFieldsPass() {
        assertTrue(ValidationHelper.isValuePresent(node, "n") && !ValidationHelper.isValuePresent(node, "empty"));
        assertFalse(ValidationHelper.isValuePresent(node, "none") || ValidationHelper.isValuePresent(node, "absent"));
        assertNull(ValidationHelper.validate(eb, node, "name", true));
        assertNull(ValidationHelper.validate(eb, node, "name", true, "^\\w+$"));
        assertNull(ValidationHelper.validate(eb, node, "absent", false, ValidationPattern.IP_ADDRESS));
        assertNull(ValidationHelper.validate(eb, node, "mask", true, ValidationPattern.IP_ADDRESS_MASK));
        assertNull(ValidationHelper.validate(eb, node, "mac", true, ValidationPattern.MAC_ADDRESS));
        assertNull(ValidationHelper.validate(eb, node, "email", true, ValidationPattern.EMAIL));
        assertNull(ValidationHelper.validate(eb, node, "server", true, ValidationPattern.ADDRESS_WITH_PORT));
        assertNull(ValidationHelper.validate(eb, node, "type", true, ValidationHelper.schedulerTypes));
        assertNull(ValidationHelper.validateInteger(eb, node, "n", true, 0, 100));
        assertNull(ValidationHelper.validate("00:1a:2b:3c:4d:5e", ValidationPattern.MAC_ADDRESS));
        assertFalse(eb.anyErrors());
        assertTrue(ValidationHelper.transferUnits.contains("MBPS") && ValidationHelper.routerTriggerTypes.contains("WAN_QUALITY_BELOW"));
    }

    @Test
    public void failuresRecordTheCodesTheResourcesExpect() {
        assertEquals(MISSING_VALUE, ValidationHelper.validate(eb, node, "empty", true));
        assertEquals(MISSING_VALUE, ValidationHelper.validateInteger(eb, node, "none", true, 0, 100));
        assertEquals(INVALID_FORMAT, ValidationHelper.validate(eb, node, "ip", true, ValidationPattern.IP_ADDRESS));
        assertEquals(INVALID_FORMAT, ValidationHelper.validate(eb, node, "hour", false, "([01][0-9]|2[0-3]):[0-5][0-9]"));
        assertEquals(INVALID_FORMAT, ValidationHelper.validateInteger(eb, node, "text", true, 0, 100));
        assertEquals(INVALID_VALUE, ValidationHelper.validate(eb, node, "unit", true, ValidationHelper.transferUnits));
        assertEquals(INVALID_VALUE, ValidationHelper.validate(eb, node, "type", true, ValidationHelper.triggerTypes));
        assertEquals(TOO_BIG, ValidationHelper.validateInteger(eb, node, "n", true, 0, 4));
        assertEquals(TOO_SMALL, ValidationHelper.validateInteger(new ErrorsBuilder(), node, "n", true, 100, 999999));
        assertEquals(INVALID_FORMAT, ValidationHelper.validate("001a2b3c4d5e", ValidationPattern.MAC_ADDRESS));

        ObjectNode form = eb.buildFormErrorsNode();
        assertEquals("FORM_ERROR.MISSING_VALUE FORM_ERROR.INVALID_FORMAT FORM_ERROR.INVALID_VALUE FORM_ERROR.TOO_BIG",
                form.get("empty").asText() + " " + form.get("ip").asText() + " " + form.get("type").asText() + " " + form.get("n").asText());
    }
}
