package com.beltalio.spear.technicalservices.sshtunnel.api;

/**
 * Remote access: an SSH session to the configured server that forwards two remote ports back to
 * this machine, one to the SSH port and one to the web UI. Connected flag and last error are kept
 * per forward; a last error is null when there is none.
 */
public interface SSHTunnelService {

    /**
     * Closes the tunnel, re-reads the settings and reconnects if remote access is active.
     */
    void restart();

    boolean isSSHConnected();

    boolean isWWWConnected();

    String getLastErrorSSH();

    String getLastErrorWWW();
}
