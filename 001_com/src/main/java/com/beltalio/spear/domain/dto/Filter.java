package com.beltalio.spear.domain.dto;

import java.util.Map;

/**
 * The "filter" query parameters of a list request, injected into resources as @Context Filter.
 */
public class Filter {
    private final Map<String, String> params;

    public Filter(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        return params.get(key);
    }
}
