/*
 * Stores network ranges (address, mask, name, description, optional indicated tree) and maps them
 * between NetworkDTO and NetworkEntity. Saves and deletes first adjust host isolations through
 * HostIsolationsService, then write the repository, then call HostsManager.refreshTrees.
 * getTreeForIp uses these ranges to pick a tree id for an address, with the main tree from
 * settings as the default.
 */
package com.beltalio.spear.businesslogic.networks.impl;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.SubnetMask;
import com.beltalio.spear.businesslogic.hosts.impl.HostsManager;
import com.beltalio.spear.businesslogic.hostsisolations.networks.api.HostIsolationsService;
import com.beltalio.spear.businesslogic.networks.api.NetworksService;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.dao.repository.api.NetworkEntityRepository;
import com.beltalio.spear.domain.dto.NetworkDTO;
import com.beltalio.spear.domain.entity.NetworkEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.entity.enums.FormFieldError;
import com.beltalio.spear.domain.exception.ValidationException;
import com.beltalio.spear.domain.model.IpAddressGroup;
import com.beltalio.spear.utils.log.LogHelper;
import com.beltalio.spear.web.utils.ErrorsBuilder;

import java.util.Objects;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public class NetworksServiceImpl implements NetworksService {

	private NetworkEntityRepository networkEntityRepository;
	private HostIsolationsService hostIsolationsService;
	private final HostsManager hostsManager;
	private DatabaseService databaseService;
	private final SettingsService settingsService;
	
	public NetworksServiceImpl(NetworkEntityRepository networkEntityRepository,
			HostIsolationsService hostIsolationsService, DatabaseService databaseService,SettingsService settingsService,
			HostsManager hostsManager) {
		this.networkEntityRepository = networkEntityRepository;
		this.hostIsolationsService = hostIsolationsService;
		this.databaseService = databaseService;
		this.settingsService = settingsService;
        this.hostsManager = hostsManager;
	}

	/**
	 * Throws ValidationException in two stages, first for a misaligned network address and then
	 * for a clash with another stored network, so the repository lookup runs only once the address
	 * itself passes.
	 */
	private void validateNetworkDTO(NetworkDTO networkDTO, NetworkEntity existing) {
		ErrorsBuilder errorsBuilder = new ErrorsBuilder();
		NetworkEntity newEntity = convertToEntity(networkDTO);

		IpAddress networkIp = newEntity.getIp();
		IpAddress netmask = newEntity.getNetmask();
		
		if (!netmask.isBroadcast()) {
			SubnetMask subnetMask = SubnetMask.valueOf(netmask);
			if (!subnetMask.networkPortion(networkIp).equals(networkIp)) {
				errorsBuilder.addFormError("ip", FormFieldError.INVALID_NETWORK_ADDRESS);				
			}
		}
		
		if (errorsBuilder.anyErrors()) {
			throw new ValidationException(errorsBuilder);
		}		

		NetworkEntity entityWithSameAddressAndMask = networkEntityRepository.findByAddressAndMask(newEntity.getIp(), newEntity.getNetmask());
		
		// A match is a duplicate unless it is the record being edited: editing id 5 to its own
		// address passes, while a match with id 7 flags both "ip" and "ipmask" as ALREADY_EXIST.
		if (entityWithSameAddressAndMask != null &&  (existing == null || !existing.getId().equals(entityWithSameAddressAndMask.getId()))) {
			errorsBuilder.addFormError("ip", FormFieldError.ALREADY_EXIST);
			errorsBuilder.addFormError("ipmask", FormFieldError.ALREADY_EXIST);
		}
		
		if (errorsBuilder.anyErrors()) {
			throw new ValidationException(errorsBuilder);
		}		
		
	}
	
	@Override
	public NetworkDTO saveNetwork(NetworkDTO networkDTO) {
		NetworkEntity networkEntity;
		
		// New records are validated with no existing entity, so any stored network with the same
		// address and mask is rejected.
		if (networkDTO.getId() == null) {
			networkEntity = convertToEntity(networkDTO);
			validateNetworkDTO(networkDTO, null);
		} else {
			NetworkEntity existing = networkEntityRepository.getOne(networkDTO.getId());
			validateNetworkDTO(networkDTO, existing);
			
			// The group is built from a separate throwaway entity, so existing still holds the old
			// address and mask when passed to updateIsolationsForNetwork; existing is overwritten
			// in place only afterwards.
			IpAddressGroup newGroup = networkEntityToIpGroup(convertToEntity(networkDTO));
			
		    hostIsolationsService.updateIsolationsForNetwork(existing, newGroup);
			networkEntity = convertToEntity(networkDTO, existing);
		} 
		
		// refreshTrees runs only after the repository write, on both the create and the update
		// path.
		networkEntityRepository.save(networkEntity);
		hostsManager.refreshTrees();
		return convertToDTO(networkEntity);
	}

	@Override
	public NetworkDTO getNetwork(long id) {
		NetworkEntity networkEntity = networkEntityRepository.getOne(id);
		return convertToDTO(networkEntity);
	}

	


	@Override
	public Page<NetworkDTO> searchNetworks(String query, Pageable pageable) {
		Page<NetworkEntity> networks = networkEntityRepository.search(query, pageable);
		
		return networks.map(this::convertToDTO);
		
	}

	@Override
	public void deleteNetwork(long id) {
		NetworkEntity networkEntity = networkEntityRepository.getOne(id);
		hostIsolationsService.removeIsolationsForNetwork(networkEntity);
		networkEntityRepository.delete(networkEntity);
		hostsManager.refreshTrees();
	}

	private NetworkEntity convertToEntity(NetworkDTO networkDTO) {
		return convertToEntity(networkDTO, new NetworkEntity());
	}

	/**
	 * Mutates and returns the given entity, so the update path edits the loaded record rather than
	 * a new one; a null tree id clears the tree.
	 */
	private NetworkEntity convertToEntity(NetworkDTO networkDTO, NetworkEntity networkEntity) {
	    Long indicatedTree = networkDTO.getIndicatedTree();
		networkEntity.setName(networkDTO.getName());
		networkEntity.setDescription(networkDTO.getDescription());
		networkEntity.setIp(IpAddress.valueOf(networkDTO.getIp()));
		networkEntity.setNetmask(IpAddress.valueOf(networkDTO.getIpmask()));
		networkEntity.setUseIndicatedTree(networkDTO.getUseIndicatedTree());
		
		TreeEntity treeEntity = indicatedTree == null ? null : databaseService.get(TreeEntity.class, indicatedTree);
		networkEntity.setIndicatedTree(treeEntity);
		return networkEntity;
	}
	
	private NetworkDTO convertToDTO(NetworkEntity networkEntity) {
		TreeEntity treeEntity = networkEntity.getIndicatedTree();
		NetworkDTO networkDTO = new NetworkDTO();
		networkDTO.setId(networkEntity.getId());
		networkDTO.setName(networkEntity.getName());
		networkDTO.setDescription(networkEntity.getDescription());
		networkDTO.setIp(networkEntity.getIp().toString());
		networkDTO.setIpmask(networkEntity.getNetmask().toString());
		// A network without a tree is reported with indicated tree 0 rather than null.
		networkDTO.setIndicatedTree(treeEntity!=null ? treeEntity.getId() : 0);
		networkDTO.setUseIndicatedTree(networkEntity.getUseIndicatedTree());
		return networkDTO;
	}
	
	private IpAddressGroup networkEntityToIpGroup(NetworkEntity networkEntity) {
		return new IpAddressGroup(networkEntity.getIp(), networkEntity.getNetmask());
	}

	@Override
	public void removeTree(Long id) {
		Boolean toBeRefreshTree = false;		
		// Each network whose indicated tree equals id loses both the tree and its use flag and is
		// saved; trees are refreshed once at the end, and only if at least one network changed.
		for(NetworkEntity networkEntity : networkEntityRepository.findAll()) {
			if(Objects.equals(convertToDTO(networkEntity).getIndicatedTree(), id)) {
				networkEntity.setUseIndicatedTree(false);
				networkEntity.setIndicatedTree(null);
				networkEntityRepository.save(networkEntity);
				toBeRefreshTree = true;
			}
		}
		if(toBeRefreshTree)
			hostsManager.refreshTrees();

	}

	@Override
	public long getTreeForIp(IpAddress ipAddress) {
		// An exception while reading the main tree from settings, or a null id, falls back to 0,
		// which is then returned whenever no network decides.
		Long _mainTreeId =  null;
		try {
			_mainTreeId = settingsService.getNetworkSettings().getMainTree().getId();
		}catch(Exception e) {
			_mainTreeId = null;
		}
		long mainTreeId = _mainTreeId == null ? 0 : _mainTreeId;
		try {
			if (ipAddress == null) {
				return mainTreeId;
			}			
			// Only networks with the use flag set count, and the first in findAll order whose
			// range contains the address wins, so overlapping ranges depend on that order; a match
			// with no tree yields the main tree.
			for(NetworkEntity networkEntity : networkEntityRepository.findAll()) {
				if(networkEntity.getUseIndicatedTree()) {
					IpAddressGroup ipAddressGroup = networkEntityToIpGroup(networkEntity);
					if (ipAddressGroup.contains(ipAddress)) {
						TreeEntity indicatedTree = networkEntity.getIndicatedTree();
						return indicatedTree == null ?  mainTreeId : indicatedTree.getId();
					}
				}
			}
			return mainTreeId;
		}catch(Exception e) {
			e.printStackTrace();
			LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.NETSX01, "getTreeForIp exception {}", e);
			return mainTreeId;
		}
	}	
}
