package com.beltalio.spear.domain.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * A network as the REST API shows it. The JSON names follow the request keys.
 */
@Data
public class NetworkDTO {
    private Long id;
    private String name;
    private String description;
    private String ip;
    private String ipmask;
    @JsonProperty("use_indicated_tree")
    private Boolean useIndicatedTree;
    /**
     * 0 means no indicated tree.
     */
    @JsonProperty("indicated_tree_id")
    private Long indicatedTree;
}
