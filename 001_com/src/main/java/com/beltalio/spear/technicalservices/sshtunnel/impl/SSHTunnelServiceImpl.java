package com.beltalio.spear.technicalservices.sshtunnel.impl;

import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.technicalservices.sshtunnel.api.SSHTunnelService;
import com.beltalio.spear.utils.log.LogHelper;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.nio.charset.StandardCharsets;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Keeps one JSch session with two remote port forwards. The watchdog makes the first connection
 * after start-up and reconnects a dropped session.
 */
@Service
public class SSHTunnelServiceImpl implements SSHTunnelService {

    private static final int DEFAULT_SSH_PORT = 22;
    /**
     * The controller's web UI port, used when no local WWW port is set.
     */
    private static final int DEFAULT_WWW_PORT = 8443;
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    private final SettingsService settingsService;

    private volatile Session session;
    private volatile boolean sshConnected;
    private volatile boolean wwwConnected;
    private volatile String lastErrorSSH;
    private volatile String lastErrorWWW;

    @Autowired
    public SSHTunnelServiceImpl(SettingsService settingsService) {
        this.settingsService = settingsService;
    }

    @Override
    public synchronized void restart() {
        disconnect();
        lastErrorSSH = null;
        lastErrorWWW = null;
        Settings settings = settingsService.getSpearSettings();
        if (settings.isSSHTunActive()) {
            connect(settings);
        }
    }

    @Scheduled(fixedDelay = 60_000, initialDelay = 10_000)
    public synchronized void watchdog() {
        if (session == null || !session.isConnected()) {
            restart();
        }
    }

    @PreDestroy
    public synchronized void disconnect() {
        sshConnected = false;
        wwwConnected = false;
        if (session != null) {
            session.disconnect();
            session = null;
        }
    }

    @Override
    public boolean isSSHConnected() {
        return sshConnected && isSessionConnected();
    }

    @Override
    public boolean isWWWConnected() {
        return wwwConnected && isSessionConnected();
    }

    @Override
    public String getLastErrorSSH() {
        return lastErrorSSH;
    }

    @Override
    public String getLastErrorWWW() {
        return lastErrorWWW;
    }

    private boolean isSessionConnected() {
        Session current = session;
        return current != null && current.isConnected();
    }

    private void connect(Settings settings) {
        try {
            JSch jsch = new JSch();
            String key = settings.getSSHTunRSAPriv();
            if (key != null && !key.trim().isEmpty()) {
                jsch.addIdentity("remote-access", key.getBytes(StandardCharsets.UTF_8), null, null);
            }
            Session newSession = jsch.getSession(settings.getSSHTunUser(), settings.getSSHTunServer(),
                    orDefault(settings.getSSHTunServerPort(), DEFAULT_SSH_PORT));
            if (settings.getSSHTunPass() != null && !settings.getSSHTunPass().isEmpty()) {
                newSession.setPassword(settings.getSSHTunPass());
            }
            // The server's host key must be listed in the known_hosts file of the user that runs
            // the controller.
            jsch.setKnownHosts("~/.ssh/known_hosts");
            newSession.setConfig("StrictHostKeyChecking", "yes");
            newSession.connect(CONNECT_TIMEOUT_MILLIS);
            session = newSession;
            LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, LogHelper.LogCode.SSH01, "SSH tunnel connected to {}", settings.getSSHTunServer());
        } catch (JSchException e) {
            lastErrorSSH = e.getMessage();
            lastErrorWWW = e.getMessage();
            LogHelper.log(SpearConfig.DEBUG_LEVEL_ERRORS, LogHelper.LogCode.SSH01, "SSH tunnel to {} failed: {}", settings.getSSHTunServer(), e.getMessage());
            return;
        }

        lastErrorSSH = forward(settings.getSSHTunSSHPortR(), orDefault(settings.getSSHTunSSHPortL(), DEFAULT_SSH_PORT));
        sshConnected = lastErrorSSH == null;
        lastErrorWWW = forward(settings.getSSHTunWWWPortR(), orDefault(settings.getSSHTunWWWPortL(), DEFAULT_WWW_PORT));
        wwwConnected = lastErrorWWW == null;
    }

    /**
     * Asks the server to listen on remotePort and to pass its connections to localhost:localPort.
     * Returns null on success, otherwise the error text.
     */
    private String forward(Integer remotePort, int localPort) {
        if (remotePort == null) {
            return "Remote port is not set";
        }
        try {
            session.setPortForwardingR(remotePort, "localhost", localPort);
            return null;
        } catch (JSchException e) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_ERRORS, LogHelper.LogCode.SSH02, "Remote port forwarding {} -> {} failed: {}", remotePort, localPort, e.getMessage());
            return e.getMessage();
        }
    }

    private static int orDefault(Integer value, int defaultValue) {
        return value == null ? defaultValue : value;
    }
}
