package com.beltalio.spear.web.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

/**
 * Parses the JSON text of a request body or query parameter.
 */
public class JsonParser {

  private static final ObjectMapper mapper = new ObjectMapper();

  public static ObjectNode parse(String json) {
    try {
      return (ObjectNode) mapper.readTree(json);
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid json");
    }
  }
}
