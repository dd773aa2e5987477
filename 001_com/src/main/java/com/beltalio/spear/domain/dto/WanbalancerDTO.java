package com.beltalio.spear.domain.dto;

import lombok.Data;

/**
 * A WAN balancer as the REST API shows it.
 */
@Data
public class WanbalancerDTO {
    private Long id;
    private String name;
    private String description;
    private Boolean enabled;
    private String configuration;
}
