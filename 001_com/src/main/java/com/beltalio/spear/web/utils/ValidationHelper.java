package com.beltalio.spear.web.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.beltalio.spear.domain.entity.enums.ActionType;
import com.beltalio.spear.domain.entity.enums.FormFieldError;
import com.beltalio.spear.domain.entity.enums.RouterTriggerType;
import com.beltalio.spear.domain.entity.enums.SchedulerType;
import com.beltalio.spear.domain.entity.enums.SwitchPortTriggerType;
import com.beltalio.spear.domain.entity.enums.TransportProtocol;
import com.beltalio.spear.domain.entity.enums.TriggerType;
import com.beltalio.spear.domain.entity.enums.ValidationPattern;
import com.beltalio.spear.utils.json.NodeParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Form field checks. Each validate call records its own error in the ErrorsBuilder and returns
 * it; it returns null when the field passes or when an optional field is absent. A missing
 * required field gives MISSING_VALUE, a bad format INVALID_FORMAT, a value outside the allowed
 * list INVALID_VALUE and an integer outside its range TOO_SMALL or TOO_BIG.
 */
public class ValidationHelper {

  public static final List<String> schedulerTypes = names(SchedulerType.values());
  public static final List<String> triggerTypes = names(TriggerType.values());
  public static final List<String> switchPortTriggerTypes = names(SwitchPortTriggerType.values());
  public static final List<String> routerTriggerTypes = names(RouterTriggerType.values());
  public static final List<String> actionTypes = names(ActionType.values());
  public static final List<String> transportProtocols = names(TransportProtocol.values());
  public static final List<String> transferUnits =
      Collections.unmodifiableList(Arrays.asList("GBPS", "MBPS", "KBPS", "BPS"));

  private static final String IPV4_OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
  private static final String IPV4 = "(" + IPV4_OCTET + "\\.){3}" + IPV4_OCTET;

  /**
   * Present means: the key exists, is not JSON null and its text is not empty.
   */
  public static boolean isValuePresent(JsonNode node, String field) {
    return node != null && NodeParser.hasValue(node, field);
  }

  public static FormFieldError validate(ErrorsBuilder eb, JsonNode node, String field, boolean required) {
    return isValuePresent(node, field) ? null : missing(eb, field, required);
  }

  /**
   * The regex must match the whole (trimmed) value.
   */
  public static FormFieldError validate(ErrorsBuilder eb, JsonNode node, String field, boolean required, String regex) {
    if (!isValuePresent(node, field)) {
      return missing(eb, field, required);
    }
    return NodeParser.getString(node, field).matches(regex) ? null : fail(eb, field, FormFieldError.INVALID_FORMAT);
  }

  public static FormFieldError validate(ErrorsBuilder eb, JsonNode node, String field, boolean required,
                                        ValidationPattern pattern) {
    return validate(eb, node, field, required, regexOf(pattern));
  }

  public static FormFieldError validate(ErrorsBuilder eb, JsonNode node, String field, boolean required,
                                        List<String> allowedValues) {
    if (!isValuePresent(node, field)) {
      return missing(eb, field, required);
    }
    return allowedValues.contains(NodeParser.getString(node, field)) ? null : fail(eb, field, FormFieldError.INVALID_VALUE);
  }

  /**
   * Checks a single value, e.g. from an imported file: null when valid, MISSING_VALUE or
   * INVALID_FORMAT otherwise.
   */
  public static FormFieldError validate(String value, ValidationPattern pattern) {
    if (value == null || value.isEmpty()) {
      return FormFieldError.MISSING_VALUE;
    }
    return value.matches(regexOf(pattern)) ? null : FormFieldError.INVALID_FORMAT;
  }

  public static FormFieldError validateInteger(ErrorsBuilder eb, JsonNode node, String field, boolean required,
                                               int min, int max) {
    if (!isValuePresent(node, field)) {
      return missing(eb, field, required);
    }
    String text = NodeParser.getString(node, field);
    if (!text.matches("-?[0-9]{1,10}")) {
      return fail(eb, field, FormFieldError.INVALID_FORMAT);
    }
    long value = Long.parseLong(text);
    if (value < min) {
      return fail(eb, field, FormFieldError.TOO_SMALL);
    }
    if (value > max) {
      return fail(eb, field, FormFieldError.TOO_BIG);
    }
    return null;
  }

  private static FormFieldError missing(ErrorsBuilder eb, String field, boolean required) {
    return required ? fail(eb, field, FormFieldError.MISSING_VALUE) : null;
  }

  private static FormFieldError fail(ErrorsBuilder eb, String field, FormFieldError error) {
    eb.addFormError(field, error);
    return error;
  }

  private static String regexOf(ValidationPattern pattern) {
    switch (pattern) {
      case EMAIL:
        return "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
      case IP_ADDRESS:
      case IP_ADDRESS_MASK:
        return IPV4;
      case ADDRESS_WITH_PORT:
        // host name or IPv4 address, optionally followed by :port
        return "[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?(:[0-9]{1,5})?";
      case MAC_ADDRESS:
        return "([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}";
      default:
        throw new IllegalArgumentException("Unknown pattern " + pattern);
    }
  }

  private static List<String> names(Enum<?>[] values) {
    List<String> names = new ArrayList<>();
    for (Enum<?> value : values) {
      names.add(value.name());
    }
    return Collections.unmodifiableList(names);
  }
}
