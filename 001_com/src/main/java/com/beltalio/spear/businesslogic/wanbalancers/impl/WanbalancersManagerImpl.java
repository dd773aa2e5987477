/*
 * Maps wanbalancer DTOs to JPA entities and back around a Spring Data repository. Saving splits on
 * the DTO id: a null id builds a fresh entity, otherwise the stored row is loaded with getOne and
 * overwritten field by field. Either path runs validation before the repository save. Get and
 * delete go through getOne and search goes through the repository's search query, with results
 * turned back into DTOs by convertToDTO. The entity id is never copied from a DTO, so it stays
 * owned by the entity.
 */
package com.beltalio.spear.businesslogic.wanbalancers.impl;

import com.beltalio.spear.businesslogic.wanbalancers.api.WanbalancersManager;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.repository.api.WanbalancerEntityRepository;
import com.beltalio.spear.domain.dto.WanbalancerDTO;
import com.beltalio.spear.domain.entity.WanbalancerEntity;
import com.beltalio.spear.domain.exception.ValidationException;
import com.beltalio.spear.web.utils.ErrorsBuilder;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class WanbalancersManagerImpl implements WanbalancersManager {
    private WanbalancerEntityRepository wanbalancerEntityRepository;
    private DatabaseService databaseService;

    /**
     * Spring injects both dependencies through this sole constructor.
     */
    public WanbalancersManagerImpl(
            WanbalancerEntityRepository wanbalancerEntityRepository,
            DatabaseService databaseService
    ) {
        this.wanbalancerEntityRepository = wanbalancerEntityRepository;
        this.databaseService = databaseService;
    }

    /**
     * Converts the DTO into a separate entity and throws ValidationException carrying the
     * builder's errors when any were recorded; existing is null for a new record and the loaded
     * entity on update.
     */
    private void validateWanbalancerDTO(WanbalancerDTO wanbalancerDTO, WanbalancerEntity existing) {
        ErrorsBuilder errorsBuilder = new ErrorsBuilder();
        WanbalancerEntity wb = convertToEntity(wanbalancerDTO);
        // TODO Validate here
        if (errorsBuilder.anyErrors()) throw new ValidationException(errorsBuilder);
    }

    @Override
    public WanbalancerDTO saveWanbalancer(WanbalancerDTO wanbalancerDTO) {
        WanbalancerEntity wanbalancerEntity = null;
        // A null id means create; any non-null id is treated as an update of that stored row.
        if (wanbalancerDTO.getId() == null) {
            wanbalancerEntity = convertToEntity(wanbalancerDTO);
            // Conversion comes before validation here, but nothing is persisted until save, so a
            // ValidationException still leaves the database untouched.
            validateWanbalancerDTO(wanbalancerDTO, null);
        } else {
            // getOne returns a lazy reference, so for an id with no row the failure usually
            // surfaces when fields are first read rather than on this line.
            WanbalancerEntity existing = wanbalancerEntityRepository.getOne(wanbalancerDTO.getId());
            validateWanbalancerDTO(wanbalancerDTO, existing);
            // Validation runs before the copy, so a rejected DTO leaves the loaded entity's fields
            // as they were.
            wanbalancerEntity = convertToEntity(wanbalancerDTO, existing);
        }
        wanbalancerEntityRepository.save(wanbalancerEntity);
        // The DTO is built from the instance handed to save, not from save's return value.
        return convertToDTO(wanbalancerEntity);
    }

    @Override
    public WanbalancerDTO getWanbalancer(long id) {
        // Reading the reference's fields in convertToDTO is what loads the row.
        WanbalancerEntity wanbalancerEntity = wanbalancerEntityRepository.getOne(id);
        return convertToDTO(wanbalancerEntity);
    }

    @Override
    public Page<WanbalancerDTO> searchWanbalancers(String search, Pageable pageable) {
        Page<WanbalancerEntity> wanbalancers = wanbalancerEntityRepository.search(search, pageable);
        // Page.map converts each entity while keeping the page number, size and total count.
        return wanbalancers.map(this::convertToDTO);
    }

    @Override
    public void deleteWanbalancer(long id) {
        // A reference is fetched first because delete takes an entity rather than an id.
        WanbalancerEntity wanbalancerEntity = wanbalancerEntityRepository.getOne(id);
        wanbalancerEntityRepository.delete(wanbalancerEntity);
    }

    private WanbalancerEntity convertToEntity(WanbalancerDTO wanbalancerDTO) {
        return convertToEntity(wanbalancerDTO, new WanbalancerEntity());
    }

    /**
     * Copies name, description, configuration and enabled onto the given entity and returns that
     * same instance; the id is left alone so an update keeps the stored id.
     */
    private WanbalancerEntity convertToEntity(WanbalancerDTO wanbalancerDTO, WanbalancerEntity wanbalancerEntity) {
        wanbalancerEntity.setName(wanbalancerDTO.getName());
        wanbalancerEntity.setDescription(wanbalancerDTO.getDescription());
        wanbalancerEntity.setConfiguration(wanbalancerDTO.getConfiguration());
        wanbalancerEntity.setEnabled(wanbalancerDTO.getEnabled());
        return wanbalancerEntity;
    }

    /**
     * Builds a new DTO that, unlike convertToEntity, also carries the id.
     */
    private WanbalancerDTO convertToDTO(WanbalancerEntity wanbalancerEntity) {
        WanbalancerDTO wanbalancerDTO = new WanbalancerDTO();
        wanbalancerDTO.setId(wanbalancerEntity.getId());
        wanbalancerDTO.setName(wanbalancerEntity.getName());
        wanbalancerDTO.setDescription(wanbalancerEntity.getDescription());
        wanbalancerDTO.setEnabled(wanbalancerEntity.getEnabled());
        wanbalancerDTO.setConfiguration(wanbalancerEntity.getConfiguration());
        return wanbalancerDTO;
    }
}
