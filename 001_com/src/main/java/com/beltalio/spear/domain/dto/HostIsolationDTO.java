package com.beltalio.spear.domain.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

import javax.validation.constraints.NotNull;

/**
 * Isolation between network x and network y (ids). Read from PUT bodies and bean-validated.
 */
@Data
public class HostIsolationDTO {
    private Long id;
    @NotNull
    private Long x;
    @NotNull
    private Long y;
    @NotNull
    private Boolean isolation;

    /**
     * True when a network is isolated from itself.
     */
    @JsonIgnore
    public boolean isHomoNetwork() {
        return x.equals(y);
    }
}
