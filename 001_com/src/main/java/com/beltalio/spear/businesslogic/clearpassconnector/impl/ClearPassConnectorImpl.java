/*
 * Talks to a ClearPass server over HTTPS. It gets an OAuth client-credentials token, then issues
 * GET requests for endpoint data by MAC address and local-user data by user id, and merges the two
 * into one JSON node. A synchronized LinkedList works as a work queue of MAC addresses that holds
 * each address at most once; start() and the enqueue methods fill it, and getQueuedMacAddress
 * drains it. refreshConnection sets the token and the isConnected flag that both fetch methods
 * check, so lookups fail until a refresh succeeds. afterSpearStart starts the connector only when
 * ClearPass is active in the settings.
 */
package com.beltalio.spear.businesslogic.clearpassconnector.impl;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.ip.MacAddress;
import com.beltalio.spear.businesslogic.clearpassconnector.api.ClearPassConnector;
import com.beltalio.spear.businesslogic.hosts.api.HostsService;
import com.beltalio.spear.businesslogic.hosts.model.Host;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.domain.annotation.AfterSpearStart;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.domain.exception.DataFetchingException;
import com.beltalio.spear.domain.exception.InvalidCredentialsException;
import com.beltalio.spear.domain.exception.NoConnectionException;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;
import com.beltalio.spear.utils.datetime.DateUtil;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
public class ClearPassConnectorImpl implements ClearPassConnector {

    /**
     * Used for the Accept-Charset header, URL encoding and request body bytes. It is also the
     * fallback when a response declares no content encoding.
     */
    private final String CHARSET = "UTF-8";

    private final SettingsService settingsService;
    private final HostsService hostsService;
    private final DatabaseLogger databaseLogger;

    /**
     * Set together with token by refreshConnection. The fetch methods throw straight away while it
     * is false.
     */
    private boolean isConnected = false;
    /**
     * Starts at construction time, so the enqueuer's five-minute refresh check counts from bean
     * creation until the first refreshConnection.
     */
    private Date lastConnectionCheck = new Date();
    private String token;
    private boolean isRunning;
    /**
     * Pending MAC lookups. Every access locks this list, and the two enqueue methods keep each
     * address in it at most once.
     */
    private final List<MacAddress> queue = new LinkedList<>();

    @Autowired
    public ClearPassConnectorImpl(SettingsService settingsService, HostsService hostsService, DatabaseLogger databaseLogger) {
        this.settingsService = settingsService;
        this.hostsService = hostsService;
        this.databaseLogger = databaseLogger;
    }

    @Override
    public MacAddress getQueuedMacAddress() {
        // Takes from the head and returns null when the queue is empty. Order is first in, first
        // out, except for entries that enqueueImportant moves to the front.
        synchronized (queue) {
            if (queue.size() > 0) {
                return queue.remove(0);
            } else {
                return null;
            }
        }
    }

    @Override
    public boolean hasQueuedMacAddress() {
        synchronized (queue) {
            return !queue.isEmpty();
        }
    }

    @Override
    public void enqueueImportant(MacAddress macAddress) {
        synchronized (queue) {
            // Removing an existing entry first keeps the address unique while moving it to the
            // front, e.g. queue [A,B,C] with enqueueImportant(C) becomes [C,A,B].
            if (queue.contains(macAddress)) {
                queue.remove(macAddress);
            }
            queue.add(0, macAddress);
        }
    }

    @Override
    public void enqueue(MacAddress macAddress) {
        synchronized (queue) {
            // A duplicate keeps its current position, e.g. [A,B] plus enqueue(A) stays [A,B]. This
            // lets the scheduled enqueuer offer every host each minute without the queue growing.
            if (!queue.contains(macAddress)) {
                queue.add(macAddress);
            }
        }
    }

    @Override
    public ObjectNode getHostInformations(MacAddress macAddress) throws DataFetchingException {
        // The endpoint lookup runs first because its "user" field decides whether a second request
        // is needed. A DataFetchingException from either request propagates to the caller.
        ObjectNode endpointNode = getEndpointInformations(macAddress);
        String user = NodeParser.getString(endpointNode, "user");
        if (user != null && !user.isEmpty()) {
            ObjectNode userNode = getUserInformations(user);
            return (ObjectNode) NodeBuilder.merge(endpointNode, userNode);
        } else {
            return endpointNode;
        }
    }

    @Override
    public ObjectNode getEndpointInformations(MacAddress macAddress) throws DataFetchingException {
        // Throws without touching the network while no token is held.
        if (!isConnected) {
            throw new DataFetchingException();
        }

        HttpURLConnection con = null;
        try {
            // Only colons are stripped for the path, e.g. a string form aa:bb:cc:dd:ee:ff becomes
            // aabbccddeeff.
            URL url = new URL(getURL("api/insight/endpoint/mac/") + macAddress.toString().replace(":", ""));
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept-Charset", CHARSET);
            // token already has the form "<token_type> <access_token>" built by getToken, so it is
            // used directly as the header value.
            con.setRequestProperty("Authorization", token);

            if (con.getResponseCode() != 200) {
                throw new DataFetchingException();
            }

            String encoding = con.getContentEncoding();
            encoding = encoding == null ? CHARSET : encoding;
            String response;
            try (InputStream in = con.getInputStream()) {
                response = IOUtils.toString(in, encoding);
            }
            return NodeParser.parse(response);
        } catch (Exception ex) {
            throw new DataFetchingException();
        } finally {
            if (con != null) {
                // Disconnecting in finally releases the connection on both the success and the
                // failure paths.
                con.disconnect();
            }
        }
    }

    @Override
    public ObjectNode getUserInformations(String user) throws DataFetchingException {
        if (!isConnected) {
            throw new DataFetchingException();
        }

        HttpURLConnection con = null;
        try {
            // URLEncoder gives form encoding, where a space becomes '+'. Replacing '+' with %20
            // turns that into path encoding, e.g. "john doe" becomes john%20doe. A literal '+' in
            // the id was already encoded as %2B, so the replacement leaves it alone.
            URL url = new URL(getURL("api/local-user/user-id/") + URLEncoder.encode(user, CHARSET).replace("+", "%20"));
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept-Charset", CHARSET);
            con.setRequestProperty("Authorization", token);

            if (con.getResponseCode() != 200) {
                throw new DataFetchingException();
            }

            String encoding = con.getContentEncoding();
            encoding = encoding == null ? CHARSET : encoding;
            String response;
            try (InputStream in = con.getInputStream()) {
                response = IOUtils.toString(in, encoding);
            }
            return NodeParser.parse(response);
        } catch (Exception ex) {
            throw new DataFetchingException();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    public GeneralError testConnection() {
        try {
            getToken();
            return null;
        } catch (InvalidCredentialsException e) {
            return GeneralError.INVALID_CREDENTIALS;
        } catch (NoConnectionException e) {
            return GeneralError.CONNECTION_ERROR;
        }
    }

    @Override
    public Date getLastConnectionCheck() {
        return lastConnectionCheck;
    }

    @Override
    public void refreshConnection() {
        try {
            token = getToken();
            isConnected = true;
        } catch (InvalidCredentialsException e) {
            databaseLogger.warn("Can not get data from ClearPass because of invalid credentials");
            isConnected = false;
            token = null;
        } catch (NoConnectionException e) {
            databaseLogger.warn("Can not get data from ClearPass because of connection problem");
            isConnected = false;
            token = null;
        }
        lastConnectionCheck = new Date();
    }

    /**
     * Posts the client id and secret from settings as a JSON body to api/oauth. It joins
     * token_type and access_token with a space, e.g. "Bearer xyz", in the form the fetch methods
     * send as the Authorization header.
     */
    private String getToken() throws InvalidCredentialsException, NoConnectionException {
        Settings settings = settingsService.getSpearSettings();

        HttpsURLConnection con = null;
        try {
            URL obj = new URL(getURL("api/oauth"));
            // The cast holds because getURL always builds an https URL.
            con = (HttpsURLConnection) obj.openConnection();

            ObjectNode bodyNode = NodeBuilder.createNode();
            NodeBuilder.put(bodyNode, "grant_type", "client_credentials");
            NodeBuilder.put(bodyNode, "client_id", settings.getClearPassClientId());
            NodeBuilder.put(bodyNode, "client_secret", settings.getClearPassClientSecret());

            con.setRequestMethod("POST");
            con.setDoOutput(true);

            con.setRequestProperty("Accept-Charset", CHARSET);
            con.setRequestProperty("Content-Type", "application/json;charset=" + CHARSET);

            try (OutputStream output = con.getOutputStream()) {
                output.write(bodyNode.toString().getBytes(CHARSET));
            }

            // Only status 400 counts as bad credentials. For any other error status,
            // getInputStream below throws an IOException, which becomes NoConnectionException.
            if (con.getResponseCode() == 400) {
                throw new InvalidCredentialsException();
            }

            String body;
            try (InputStream response = con.getInputStream()) {
                // Read the response
                String encoding = con.getContentEncoding();
                encoding = encoding == null ? CHARSET : encoding;
                body = IOUtils.toString(response, encoding);
            }

            ObjectNode responseNode = NodeParser.parse(body);
            String tokenType = NodeParser.getString(responseNode, "token_type");
            String accessToken = NodeParser.getString(responseNode, "access_token");
            return String.format("%s %s", tokenType, accessToken); // return token
        }

        catch (IOException e) {
            throw new NoConnectionException();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private String getURL(String url) {
        Settings settings = settingsService.getSpearSettings();
        return String.format("https://%s/%s", settings.getClearPassServer(), url);
    }

    /**
     * Installs an SSL socket factory without custom trust managers and then starts the connector
     * only if ClearPass is enabled. A failure while building the SSL context is printed, and
     * startup continues.
     */
    @AfterSpearStart
    @Order(5)
    public void afterSpearStart() {
        try {
            // No trust managers given: the JVM's default ones check the server certificate.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, new SecureRandom());
            // The default factory applies to every HttpsURLConnection the JVM creates afterwards,
            // not only to this class's connections.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (settingsService.getSpearSettings().isClearPassActive()) {
            start();
        }
    }

    @Override
    public void start() {
        if (!isRunning()) {

            this.isConnected = false;
            synchronized (queue) {
                queue.clear();
            }

            refreshConnection();

            hostsService.getHosts().parallelStream().filter(host -> host.getClearPassRefreshDate() == null || DateUtil.elapsedMinutes(host.getClearPassRefreshDate(), new Date()) >= 10).map(Host::getMacAddress).forEach(this::enqueue);

            isRunning = true;
        }
    }

    @Override
    public void stop() {
        if (this.isRunning()) {
            isRunning = false;

            this.isConnected = false;
            synchronized (queue) {
                queue.clear();
            }
            hostsService.clearHostsClearPassData();
        }
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

}
