package com.beltalio.spear.web.provider;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.web.utils.JsonParser;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Injects a value of type T into resource parameters annotated with @Context. Subclasses build the
 * value per request in getValue(HttpContext).
 */
public abstract class AbstractInjectableProvider<T> extends AbstractHttpContextInjectable<T>
    implements InjectableProvider<Context, Type> {

  private final Type type;

  public AbstractInjectableProvider(Type type) {
    this.type = type;
  }

  @Override
  public Injectable<T> getInjectable(ComponentContext ic, Context a, Type c) {
    return type.equals(c) ? this : null;
  }

  @Override
  public ComponentScope getScope() {
    return ComponentScope.PerRequest;
  }

  /**
   * Reads the query parameter as a JSON object, e.g. pagination={"limit":25,"page":0}, and
   * returns its fields as text. Fields that are null or empty are left out.
   */
  protected Map<String, String> getParams(String name, MultivaluedMap<String, String> queryParameters) {
    Map<String, String> params = new HashMap<>();
    String json = queryParameters.getFirst(name);
    ObjectNode node = json == null || json.trim().isEmpty() ? null : JsonParser.parse(json);
    if (node != null) {
      Iterator<String> fields = node.fieldNames();
      while (fields.hasNext()) {
        String field = fields.next();
        String value = NodeParser.getString(node, field);
        if (value != null) {
          params.put(field, value);
        }
      }
    }
    return params;
  }
}
