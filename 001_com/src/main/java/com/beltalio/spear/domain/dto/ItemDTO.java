package com.beltalio.spear.domain.dto;

/**
 * Wraps one response object so that it is written as {"item": ...}.
 */
public class ItemDTO {
    private final Object item;

    public ItemDTO(Object item) {
        this.item = item;
    }

    public Object getItem() {
        return item;
    }
}
