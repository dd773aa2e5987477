package com.beltalio.spear.businesslogic.hosts.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;
import com.beltalio.spear.utils.log.LogHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Writes host lifecycle events to the database log. Hosts are identified by MAC, plus IP and
 * custom name when set.
 */
@Service
public class HostsLogger {

    private final DatabaseLogger databaseLogger;

    @Autowired
    public HostsLogger(final DatabaseLogger databaseLogger) {
        this.databaseLogger = databaseLogger;
    }

    /**
     * Logs to database information about changes applied to host
     * (connection, IP address changes, connection point changes).
     *
     * @param host          the host in its current state
     * @param actualChanges changes that are applied
     */
    public void logHostChanges(final Host host, final HostsChanges actualChanges) {
        // A null host is only reported to the local log and nothing is thrown.
        if (host == null) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.HL02, "logHostChanges: host is null");
            return;
        }
        // Any failure while building a message is caught and logged at level 7, so logging never
        // breaks the caller's update. This includes a missing connection point or a null change
        // value.
        try {
            // A connection event takes precedence: IP and connection point changes in the same
            // batch are not logged separately.
            if (actualChanges.getConnected().changed()) {
                // get() requires the host to already hold a connection point. Otherwise the
                // exception is caught below.
                final DataPathId connectionPointDpid = host.getConnectionPoint().get().getDpid();
                final BigPortNumber connectionPointPort = host.getConnectionPoint().get().getPort();
                databaseLogger.info(actualChanges.getConnected().value() ? "Host %s has been connected to %s[%d]" : "Host %s has been disconnected from %s[%d]",
                        createHostIdentificationString(host), connectionPointDpid, connectionPointPort.toLong());
            } else {
                if (actualChanges.getIpAddress().changed()) {
                    final IpAddress ipAddress = actualChanges.getIpAddress().value();
                    databaseLogger.info("Host %s IP address changed to %s",
                            createHostIdentificationString(host), ipAddress);
                }
                // A connection point change whose value is null is not logged.
                if (actualChanges.getConnectionPoint().changed() && actualChanges.getConnectionPoint().value() != null) {
                    final DataPathId connectionPointDpid = actualChanges.getConnectionPoint().value().getDpid();
                    final BigPortNumber connectionPointPort = actualChanges.getConnectionPoint().value().getPort();
                    if (!host.getConnectionPoint().equals(actualChanges.getConnectionPoint())) {
                        databaseLogger.info("Host %s connection point changed to %s[%d]",
                                createHostIdentificationString(host), connectionPointDpid, connectionPointPort.toLong());
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_DEBUG, LogHelper.LogCode.HL01, "logHostChanges exception: {}", e);
        }
    }

    /**
     * Logs to database information about setting host in implemented state.
     * Logs Host identification string (mac, IP address, custom name).
     *
     * @param host host that has been implemented
     */
    public void logHostImplemented(final Host host) {
        databaseLogger.info("Host %s has been implemented", createHostIdentificationString(host));
    }

    /**
     * Logs to database information about setting host in unimplemented state.
     * Logs Host identification string (mac, IP address, custom name).
     *
     * @param host host that has been unimplemented
     */
    public void logHostUnimplemented(final Host host) {
        databaseLogger.info("Host %s has been unimplemented", createHostIdentificationString(host));
    }

    /**
     * Logs to database information about changing tree configuration of a host.
     * Logs Host identification string (mac, IP address, custom name).
     *
     * @param host host whose tree changed
     */
    public void logHostTreeChanged(final Host host) {
        databaseLogger.info("Host %s tree changed", createHostIdentificationString(host));
    }

    /**
     * @param host                     host that already became connected, but another host has been
     *                                 simultaneously discovered with the same mac address
     * @param newHostConnectionPoint   connection point of new host discover
     */
    public void logMacAddressCollision(final Host host, ConnectionPoint newHostConnectionPoint) {
        // The original host must have a connection point. Here get() is not guarded, so a missing
        // one throws to the caller.
        final ConnectionPoint originalHostConnectionPoint = host.getConnectionPoint().get();

        final DataPathId  originalHostDpid = originalHostConnectionPoint.getDpid();
        final BigPortNumber originalPort = originalHostConnectionPoint.getPort();

        final DataPathId newHostDpid = newHostConnectionPoint.getDpid();
        final BigPortNumber newPort = newHostConnectionPoint.getPort();

        databaseLogger.warn("Mac address[%s] collision detected. There is connected host to %s[%d]"
                        + " and other host with the same mac address trying to connect to %s[%d]",
                host.getMacAddress(), originalHostDpid, originalPort.toLong(),
                newHostDpid, newPort.toLong());
    }

    /**
     * Builds an identifier such as "mac <ip> (name)". The IP part and the name part are each left
     * out when null, so a host with neither gives just the MAC.
     */
    private String createHostIdentificationString(final Host host) {
        final StringBuilder result = new StringBuilder(host.getMacAddress().toString());
        if (host.getIpAddress() != null) {
            result.append(" <").append(host.getIpAddress()).append(">");
        }
        if (host.getCustomName() != null) {
            result.append(" (").append(host.getCustomName()).append(")");
        }
        return result.toString();
    }
}
