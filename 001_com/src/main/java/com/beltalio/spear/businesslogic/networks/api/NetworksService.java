/*
 * Contract for network records exchanged as NetworkDTO: save, fetch by id, paged text search,
 * delete, detach a tree id from every network, and resolve the tree id an IP address belongs to.
 */
package com.beltalio.spear.businesslogic.networks.api;

import com.hp.util.ip.IpAddress;
import com.beltalio.spear.domain.dto.NetworkDTO;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface NetworksService {
	
	public NetworkDTO saveNetwork(NetworkDTO networkDTO);

	public NetworkDTO getNetwork(long id);

	public Page<NetworkDTO> searchNetworks(String query, Pageable pageable);

	public void deleteNetwork(long id);
	
	public void removeTree(Long id);
	
	public long getTreeForIp(IpAddress ipAddress);
	
}
