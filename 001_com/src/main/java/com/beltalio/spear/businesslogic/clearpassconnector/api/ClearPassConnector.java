/*
 * Contract for a Spring Lifecycle component that keeps a queue of MAC addresses awaiting ClearPass
 * lookups and fetches endpoint, user or combined host data as JSON nodes. Callers add addresses
 * with enqueue or enqueueImportant and take them one at a time with getQueuedMacAddress.
 * testConnection and refreshConnection handle authentication.
 */
package com.beltalio.spear.businesslogic.clearpassconnector.api;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.domain.exception.DataFetchingException;

import java.util.Date;

import org.springframework.context.Lifecycle;

public interface ClearPassConnector extends Lifecycle {

    MacAddress getQueuedMacAddress();

    boolean hasQueuedMacAddress();

    void enqueueImportant(MacAddress macAddress);

    void enqueue(MacAddress macAddress);

    ObjectNode getHostInformations(MacAddress macAddress) throws DataFetchingException;

    ObjectNode getEndpointInformations(MacAddress macAddress) throws DataFetchingException;

    ObjectNode getUserInformations(String user) throws DataFetchingException;

    GeneralError testConnection();

    Date getLastConnectionCheck();

    void refreshConnection();

}
