/*
 * Supplies a Filter to resource methods, built from the query parameters grouped under the
 * "filter" key through the inherited getParams helper.
 */
package com.beltalio.spear.web.provider;

import com.beltalio.spear.domain.dto.Filter;
import com.sun.jersey.api.core.HttpContext;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class FilterProvider extends AbstractInjectableProvider<Filter> {

  private static final Logger log = LoggerFactory.getLogger(FilterProvider.class);

  public FilterProvider() {
    super(Filter.class);
  }

  @Override
  public Filter getValue(HttpContext c) {
    MultivaluedMap<String, String> queryParameters = c.getRequest().getQueryParameters();

    if (queryParameters.containsKey("filter")) {
      Map<String, String> params = getParams("filter", queryParameters);
      return new Filter(params);
    }

    // Without a filter parameter an empty Filter is returned rather than null, so consumers always
    // receive an instance.
    return new Filter(new HashMap<>());
  }
}
