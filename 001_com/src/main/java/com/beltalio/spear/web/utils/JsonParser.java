package com.beltalio.spear.web.utils;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.utils.json.NodeParser;

/**
 * Parses the JSON text of a request body or query parameter.
 */
public class JsonParser {

  public static ObjectNode parse(String json) {
    return NodeParser.parse(json);
  }
}
