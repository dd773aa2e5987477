/*
 * Spring Data JPA access to PortEntity rows, looked up or deleted by their owning switch.
 */
package com.beltalio.spear.dao.repository.api;

import com.beltalio.spear.domain.entity.PortEntity;
import com.beltalio.spear.domain.entity.SwitchEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface PortEntityRepository extends JpaRepository<PortEntity, Long>
{
    PortEntity findBySwitchEntityAndPortNumber(SwitchEntity switchEntity, Long portNumber);

    /**
     * Derived delete that runs in a transaction, joining one already open; it returns how many
     * ports of the given switch were removed.
     */
    @Modifying
    @Transactional
    Integer deleteAllBySwitchEntity(SwitchEntity switchEntity);
}
