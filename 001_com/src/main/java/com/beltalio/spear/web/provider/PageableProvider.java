/*
 * Builds a Spring Data Pageable for resource methods from the "pagination" and "sort" query
 * parameter groups, read through the inherited getParams helper.
 */
package com.beltalio.spear.web.provider;

import com.sun.jersey.api.core.HttpContext;

import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

@Provider
public class PageableProvider extends AbstractInjectableProvider<Pageable> {

  private static final Logger log = LoggerFactory.getLogger(PageableProvider.class);

  public PageableProvider() {
    super(Pageable.class);
  }

  @Override
  public Pageable getValue(HttpContext c) {
    MultivaluedMap<String, String> queryParameters = c.getRequest().getQueryParameters();
    // With no pagination group at all, the request is page 0 with a limit of 999999 rows; once the
    // group is present, a missing limit falls back to 25 instead.
    int limit = 999999;
    int page = 0;

    if (queryParameters.containsKey("pagination")) {
      Map<String, String> paginationParams = getParams("pagination", queryParameters);
      // Integer.parseInt throws NumberFormatException if limit or page is not a number.
      limit = Integer.parseInt(paginationParams.getOrDefault("limit", "25"));
      page = Integer.parseInt(paginationParams.getOrDefault("page", "0"));
    }

    Sort sort = null;
    if (queryParameters.containsKey("sort")) {
      Map<String, String> sortParams = getParams("sort", queryParameters);
      String field = sortParams.get("field");
      // True, which is also the default, means descending; Boolean.parseBoolean treats anything
      // other than "true" (case-insensitive) as false, which gives ascending.
      boolean directionFlag = Boolean.parseBoolean(sortParams.getOrDefault("order", "true"));

      // Without a field no ordering is applied, and the PageRequest receives a null Sort.
      if (field != null) {
        Sort.Direction direction = directionFlag ? Sort.Direction.DESC : Sort.Direction.ASC;
        sort = new Sort(new Sort.Order(direction, field));
      }
    }

    return new PageRequest(page, limit, sort);
  }
}
