package com.beltalio.spear.domain.dto;

import java.util.List;

/**
 * Wraps a list of response objects so that it is written as {"items": [...]}.
 */
public class ItemsDTO {
    private final List<?> items;

    public ItemsDTO(List<?> items) {
        this.items = items;
    }

    public List<?> getItems() {
        return items;
    }
}
