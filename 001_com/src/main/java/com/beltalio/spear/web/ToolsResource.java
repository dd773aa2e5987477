/*
 * Exposes maintenance endpoints under sc/api/1/tools that work through the services inherited from
 * BaseResource: restarting or resetting the network manager, dumping service state to the debug
 * log, serving or rolling log files, toggling switch locks, and exporting or importing data. The
 * lock endpoints answer with an item node holding an active flag, and the PUT variants reply by
 * calling their GET twin. downloaddbjson and importdbjson form a pair: the export writes a root
 * node with the code dump_json plus switches and links arrays, and the import accepts only a file
 * carrying that code. demo_reset clears hosts, conditions, trees, DHCP servers, routers and
 * inactive switches and links, then starts and restarts the network manager.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.MacAddress;
import com.mysema.query.jpa.impl.JPAQuery;
import com.beltalio.spear.businesslogic.hosts.model.HostsChanges;
import com.beltalio.spear.businesslogic.topology.model.ConnectionPoint;
import com.beltalio.spear.businesslogic.topology.model.Router;
import com.beltalio.spear.businesslogic.topology.model.TopologyLink;
import com.beltalio.spear.config.SpearConfig;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.Condition;
import com.beltalio.spear.domain.entity.DhcpServerEntity;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.NetworkSettingsEntity;
import com.beltalio.spear.domain.entity.QLinkEntity;
import com.beltalio.spear.domain.entity.QRouterEntity;
import com.beltalio.spear.domain.entity.QSwitchEntity;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.domain.entity.StateChange;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.entity.Trigger;
import com.beltalio.spear.domain.entity.enums.GeneralError;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;
import com.beltalio.spear.utils.log.LogHelper;
import com.beltalio.spear.utils.log.LogHelper.LogCode;
import com.beltalio.spear.web.utils.ErrorsBuilder;
import com.beltalio.spear.web.utils.JsonParser;
import com.beltalio.spear.web.utils.ValidationHelper;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.RollingFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tools REST Resource.
 * 
 */
@Path("sc/api/1/tools")
public class ToolsResource extends BaseResource {

	/**
	 * Plain slf4j logger, used by the debug endpoints and for the pg_dump exit status; other
	 * handlers log through LogHelper with a debug level and a log code.
	 */
	private static final Logger log = LoggerFactory.getLogger(ToolsResource.class);

	/**
	 * To restart Network Manager with the entire topology
	 */
	@DELETE
	@Path("restart_network_manager_with_entire_topology")
	@Produces(MediaType.APPLICATION_JSON)
	public Response restartNetworkManagerWithEntireTopology() {
		// The handler only delegates, and replies with an empty ok whatever the restart did, since
		// no result is returned to check.
		networkManager.restartWithEntireTopology();
		return ok().build();
	}
	
	/**
	 * To debug topology and Trees services
	 */
	@GET
	@Path("debug1")
	@Produces(MediaType.APPLICATION_JSON)
	public Response debug1() {
		// Produces no response data: the dump goes only to the debug log, so it is visible only
		// when this logger is enabled at debug level.
		log.debug(	"@@@@@@@@@@@@@ DEBUG 1 START @@@@@@@@@@@@\n" +
					"@@@@@ topologyReposition and treeService dump\n");
		// Both repository dumps are read through topologyService.getTopologyRepository() at the
		// time of the call, so they show the current state and are not cached.
		log.debug("@@@@@@@@@@@@@ topologyRepositiory.entireTopology:\n {}",
				topologyService.getTopologyRepository().getEntireTopology().toStringHuman());
		log.debug("@@@@@@@@@@@@@ topologyRepositiory.clustersDatabase:\n {}",
				topologyService.getTopologyRepository().getClustersDatabase().toStringHuman());
		log.debug("@@@@@@@@@@@@@ treeService:\n {}",treesService.toStringHuman());
		log.debug("@@@@@@@@@@@@@ DEBUG 1 END   @@@@@@@@@@@@");
		return ok().build();
	}
	
	/**
	 * To debug ARP service
	 */
	@GET
	@Path("debug2")
	@Produces(MediaType.APPLICATION_JSON)
	public Response debug2() {
		log.debug(  "@@@@@@@@@@@@@ DEBUG 2 START @@@@@@@@@@@@\n" +
					"@@@@ arpService dump()\n");
		log.debug("ARP SERVICE:\n {}", arpService.toStringHuman());
		// One builder is reused for three log messages; each block starts with setLength(0) so
		// that earlier text does not carry over into the next message.
		StringBuilder logtext=new StringBuilder();
		Set<ConnectionPoint> lockConnectionPoints=topologyService.getAllConnectionPoints();
		// Accepted points are the connection points of tree 0 plus the active points of no-sdn
		// edges and routers, merged below by addAll into this set.
		Set<ConnectionPoint> acceptConnectionPoints=treesService.getTreeConnectionPoints(0L);
		Set<ConnectionPoint> nosdnedgesActiveConnectionPoints=topologyService.getNosdnedgesActiveConnectionPoints();
		Set<ConnectionPoint> routersActiveConnectionPoints=topologyService.getRoutersActiveConnectionPoints();
		acceptConnectionPoints.addAll(nosdnedgesActiveConnectionPoints);
		acceptConnectionPoints.addAll(routersActiveConnectionPoints);
		logtext.setLength(0);
		logtext.append("\nlockConnectionPoints\n");
		lockConnectionPoints.forEach(cp->{
			logtext.append("\nLock DPID: "+cp.getDpid()+" Port: "+cp.getPort().toLong());
		});
		log.debug("{}", logtext);
		logtext.setLength(0);
		logtext.append("\ntreeConnectionPoints\n");
		// The labels in this block say Lock DPID even though these are the accepted points, so
		// read the header line to tell the blocks apart.
		acceptConnectionPoints.forEach(cp->{
			logtext.append("\nLock DPID: "+cp.getDpid()+" Port: "+cp.getPort().toLong());
		});
		log.debug("{}", logtext);
		// After removeAll, the final block lists only the topology points that are in none of the
		// accepted sets. Example: points A, B and C in the topology with A and B accepted leave
		// only C.
		lockConnectionPoints.removeAll(acceptConnectionPoints);			
		logtext.setLength(0);
		logtext.append("\n======FINAL\n");
		lockConnectionPoints.forEach(cp->{
			logtext.append("\nLock DPID: "+cp.getDpid()+" Port: "+cp.getPort().toLong());
		});
		log.debug("{}", logtext);
		log.debug("@@@@@@@@@@@@@ DEBUG 2 END   @@@@@@@@@@@@");
		return ok().build();
	}
	
	@GET
	@Path("debug3")
	@Produces(MediaType.APPLICATION_JSON)
	public Response debug3() {
		// Looks up the host with the hard-coded MAC through hostsService and passes it to
		// hostsManager.implementHost; the Optional is unwrapped with get(), so a host missing from
		// hostsService surfaces as an exception, not as a response code.
		log.debug(  "@@@@@@@@@@@@@ DEBUG 3 START @@@@@@@@@@@@\n" +
					"@@@@ arpService.watchdog()\n");
		hostsManager.implementHost(hostsService.getHostByMacAdddress(MacAddress.mac(("00:50:56:af:10:ae"))).get());
		log.debug("@@@@@@@@@@@@@ DEBUG 3 END   @@@@@@@@@@@@");
		return ok().build();
	}

	/**
	 * To download spear logfile
	 */
	@GET
	@Path("download_spear_log")
	@Produces(MediaType.APPLICATION_JSON)
	public Response downloadSpearLog() {
		// The path is fixed, so this endpoint serves only the spear log on the local machine, read
		// whole into memory as UTF-8.
		File file = new File("/var/log/sdn/spear/spear.log");

		// Starts empty so that a read that throws IOException still yields a 200 text/plain reply
		// with an empty body.
		String content = "";
		try {
			content = FileUtils.readFileToString(file, "UTF8");
		} catch (IOException e) {

		}

		// The media type given here overrides the JSON declared by @Produces for this reply.
		return Response.ok(content, "text/plain").build();
	}

	@DELETE
	@Path("delete_spear_log")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteSpearlog() {

		// Looks up the root log4j appender named file and casts it to RollingFileAppender;
		// rollOver moves the current file aside and starts a new one, which is what deleting means
		// here.
		RollingFileAppender fa = (RollingFileAppender) org.apache.log4j.Logger.getRootLogger().getAppender("file");
		fa.rollOver();

		return ok().build();
	}

	/**
	 * To download Virgo logfile
	 */
	@GET
	@Path("download_virgo_log")
	@Produces(MediaType.APPLICATION_JSON)
	public Response downloadVirgoLog() {
		// Same scheme as the spear log download, for the Virgo log path; a read failure again
		// gives an empty text/plain body.
		File file = new File("/var/log/sdn/virgo/logs/log.log");
		String content = "";
		try {
			content = FileUtils.readFileToString(file, "UTF8");
		} catch (IOException e) {

		}

		return Response.ok(content, "text/plain").build();
	}

	/**
	 * To update hosts, switches and routers from the request
	 */
	@PUT
	@Path("demo_objects_update")
	@Produces(MediaType.APPLICATION_JSON)
	public Response demoObjectsUpdate(String request) {

		// Expects a root with optional hosts, routers and switches arrays; a missing array is null
		// and its block is skipped.
		ObjectNode root = JsonParser.parse(request);

		ArrayNode hostsArray = NodeParser.getArray(root, "hosts");
		ArrayNode routersArray = NodeParser.getArray(root, "routers");
		ArrayNode switchesArray = NodeParser.getArray(root, "switches");

		if (hostsArray != null) {
			for (JsonNode jsonNode : hostsArray) {
				// Each element has its own try block, so a bad entry is logged with its JSON and
				// the loop moves on to the next element.
				try {
					ObjectNode hostNode = (ObjectNode) jsonNode;
					String macString = NodeParser.getString(hostNode, "mac");
					MacAddress macAddress = MacAddress.mac(macString);
					// HostsChanges is keyed by the MAC, and only the fields that isValuePresent
					// finds are set. Example: an entry holding mac and x alone changes only x.
					HostsChanges hostsChanges = new HostsChanges(macAddress);
	
					if (ValidationHelper.isValuePresent(hostNode, "name")) {
						String name = NodeParser.getString(hostNode, "name");
						hostsChanges.setName(name);
					}
	
					if (ValidationHelper.isValuePresent(hostNode, "custom_name")) {
						String customName = NodeParser.getString(hostNode, "custom_name");
						hostsChanges.setCustomName(customName);
					}
	
					if (ValidationHelper.isValuePresent(hostNode, "x")) {
						Integer x = NodeParser.getInteger(hostNode, "x");
						hostsChanges.setX(x);
					}
	
					if (ValidationHelper.isValuePresent(hostNode, "y")) {
						Integer y = NodeParser.getInteger(hostNode, "y");
						hostsChanges.setY(y);
					}
	
					if (ValidationHelper.isValuePresent(hostNode, "important")) {
						Boolean important = NodeParser.getBoolean(hostNode, "important");
						hostsChanges.setImportant(important);
					}
	
					if (ValidationHelper.isValuePresent(hostNode, "showontopo")) {
						Boolean showOnTopo = NodeParser.getBoolean(hostNode, "showontopo");
						hostsChanges.setShowOnTopo(showOnTopo);
					}
	
					if (ValidationHelper.isValuePresent(hostNode, "static_ip")) {
						Boolean staticIp = NodeParser.getBoolean(hostNode, "static_ip");
						// The JSON key static_ip maps to setAllowStaticIp, and ban maps to
						// setBanned.
						hostsChanges.setAllowStaticIp(staticIp);
					}
	
					if (ValidationHelper.isValuePresent(hostNode, "ban")) {
						Boolean ban = NodeParser.getBoolean(hostNode, "ban");
						hostsChanges.setBanned(ban);
					}
					// The change is applied right away, one host at a time, so hosts before a
					// failing entry stay updated.
					hostsService.updateHosts(hostsChanges);
				} catch (Exception ex) {
					LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, LogCode.TRSX01, "Problem occured when trying to update: {}",
							jsonNode.toString());
				}
			}
		}

		if (switchesArray != null) {
			for (JsonNode jsonNode : switchesArray) {
				try {
					ObjectNode switchNode = (ObjectNode) jsonNode;
					String dpid = NodeParser.getString(switchNode, "dpid");
					// Switches are found by dpid in the database; an unknown dpid gives null and
					// the entry is skipped without a log line.
					SwitchEntity switchEntity = databaseService.findSwitchByDpid(DataPathId.dpid(dpid));
					if (switchEntity == null) {
						continue;
					}

					if (ValidationHelper.isValuePresent(switchNode, "name")) {
						String name = NodeParser.getString(switchNode, "name");
						switchEntity.setName(name);
					}

					if (ValidationHelper.isValuePresent(switchNode, "x")) {
						Integer x = NodeParser.getInteger(switchNode, "x");
						switchEntity.setX(x);
					}

					if (ValidationHelper.isValuePresent(switchNode, "y")) {
						Integer y = NodeParser.getInteger(switchNode, "y");
						switchEntity.setY(y);
					}

					// Only name, x and y can be changed for a switch; the entity is written back
					// even when none of them was present.
					databaseService.update(switchEntity);
				} catch (Exception ex) {
					LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, LogCode.TRSX02, "Problem occured when trying to update: {}",
							jsonNode.toString());
				}
			}
		}

		if (routersArray != null) {
			for (JsonNode jsonNode : routersArray) {
				try {
					ObjectNode routerNode = (ObjectNode) jsonNode;
					String mac = NodeParser.getString(routerNode, "mac");
					// Routers are found by MAC instead of dpid; as with switches, an unknown one
					// is skipped without a log line.
					RouterEntity routerEntity = databaseService.findRouterByMac(MacAddress.mac(mac));
					if (routerEntity == null) {
						continue;
					}

					if (ValidationHelper.isValuePresent(routerNode, "name")) {
						String name = NodeParser.getString(routerNode, "name");
						routerEntity.setName(name);
					}

					if (ValidationHelper.isValuePresent(routerNode, "x")) {
						Integer x = NodeParser.getInteger(routerNode, "x");
						routerEntity.setX(x);
					}

					if (ValidationHelper.isValuePresent(routerNode, "y")) {
						Integer y = NodeParser.getInteger(routerNode, "y");
						routerEntity.setY(y);
					}

					databaseService.update(routerEntity);
				} catch (Exception ex) {
					LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, LogCode.TRSX03, "Problem occured when trying to update: {}",
							jsonNode.toString());
				}
			}
		}

		// Always replies ok, even when some entries failed; the failures show only in the warning
		// log.
		return ok().build();
	}

    /**
     * Reset network settings to the default value and delete network data except topology data (all devices, routers, links, hosts, network settings, conditions, routers, etc.).
     */
    @DELETE
    @Path("demo_reset")
    @Produces(MediaType.APPLICATION_JSON)
    public Response demoReset() {
        //reset hosts
        HostsChanges hostsChanges = new HostsChanges(host -> true);
        // The predicate matches every host, so marking the change as not stored in the database
        // applies to all hosts in one updateHosts call.
        hostsChanges.setStoredInDatabase(false);
        hostsService.updateHosts(hostsChanges);

        //reset conditions
        databaseService.deleteAll(StateChange.class);
        // Runs after the StateChange deletion and before Condition and Trigger; keep the deletion
        // order when adding entity types here.
        databaseService.deleteAll(Action.class);
        databaseService.deleteAll(Condition.class);
        databaseService.deleteAll(Trigger.class);
        
        //reset nosdnedges
        NetworkSettingsEntity networkSettings = settingsService.getNetworkSettings();
        // The main tree is cleared on the settings and saved before TreeEntity rows are deleted,
        // so the settings do not point at a deleted tree.
        networkSettings.setMainTree(null);
        settingsService.updateNetworkSettings(networkSettings);
        databaseService.deleteAll(TreeEntity.class);
        databaseService.deleteAll(DhcpServerEntity.class);

        for (RouterEntity routerEntity : databaseService.getAll(RouterEntity.class)) {
            // The main link is cleared and saved first, and the router is then reloaded by id, so
            // its links are deleted from a fresh copy before the router itself.
            routerEntity.setMainLink(null);
            databaseService.update(routerEntity);

            routerEntity = databaseService.get(RouterEntity.class, routerEntity.getId());
            for (LinkEntity linkEntity : databaseService.getRouterLinks(routerEntity)) {
                databaseService.delete(linkEntity);
            }
            databaseService.delete(routerEntity);

            // Router.create is built from the entity already deleted from the database, so the
            // manager removes it by the in-memory values.
            routersManager.removeRouter(Router.create(routerEntity));
        }

        //remove inactive topology connections
        for (LinkEntity linkEntity : databaseService.getAll(LinkEntity.class)) {
            // Only links the topology service reports as inactive are deleted, so topology data
            // that is live stays.
            if (!topologyService.isLinkActive(TopologyLink.create(linkEntity))) {
                databaseService.delete(linkEntity);
            }
        }

        for (SwitchEntity switchEntity : databaseService.getAll(SwitchEntity.class)) {
            // For an inactive switch, the switch row is deleted first, then its links through
            // findSwitchLinks and its ports through portsManager.
            if (!topologyService.isSwitchActive(switchEntity.getDpid())) {
                databaseService.delete(switchEntity);

                for (LinkEntity linkEntity : databaseService.findSwitchLinks(switchEntity)) {
                    databaseService.delete(linkEntity);
                }

                portsManager.deleteAllPortsForSwitch(switchEntity);
            }
        }

        // The start is attempted only if the manager is stopped, and the active flag stores the
        // state read after the attempt, so a failed start saves false.
        if (!networkManager.isRunning()) {
            networkManager.start();
            // Reuses the settings object saved above with the main tree cleared, so that change is
            // kept in this second save.
            networkSettings.setActive(networkManager.isRunning());
            settingsService.updateNetworkSettings(networkSettings);
        }

        //reset spear settings
        Settings settings = settingsService.getSpearSettings();
        // The three security switches in the spear settings are turned off; other settings stay as
        // they are.
        settings.setDhcpSnoopingActive(false);
        settings.setDenyStaticIpActive(false);
        settings.setDnsSecurityActive(false);
        settingsService.updateSpearSettings(settings);

        // The restart runs last so the manager picks up every deletion and setting change above.
        networkManager.restart();

        return ok().build();
    }

    /**
     * Replies with {"item":{"active":...}}, where the flag is the hard lock state of
     * lockingService.
     */
    @GET
	@Path("switches_lock")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSwitchesLock() {
		ObjectNode root = NodeBuilder.createNode();
		ObjectNode itemNode = NodeBuilder.createNode();
		NodeBuilder.put(itemNode, "active", lockingService.isHardLocked());
		NodeBuilder.put(root, "item", itemNode);
		return ok(root.toString()).build();
	}

	@PUT
	@Path("switches_lock")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateSwitchesLock(String request) {

		ObjectNode root = NodeParser.parse(request);

		// The request is read as {"data":{"active":...}}; true hard-locks the switches and false
		// unlocks them.
		ObjectNode data = NodeParser.getObject(root, "data");
		Boolean active = NodeParser.getBoolean(data, "active");
		// A missing active value is null and leaves the lock as it is, so the reply just reports
		// the current state.
		if (active != null) {
			if (active) {
				lockingService.hardLockSwitches();
			} else {
				lockingService.hardUnlockSwitches();
			}
		}

		// The reply is built by calling the GET handler, so it shows the state after the change.
		return getSwitchesLock();
	}

	/**
	 * Same reply shape as switches_lock, but it reports the looping lock of lockingService.
	 */
	@GET
	@Path("looping_lock")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLoopingLock() {
		ObjectNode root = NodeBuilder.createNode();
		ObjectNode itemNode = NodeBuilder.createNode();
		NodeBuilder.put(itemNode, "active", lockingService.isLoopingLocked());
		NodeBuilder.put(root, "item", itemNode);
		return ok(root.toString()).build();
	}

	@PUT
	@Path("looping_lock")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateLoopingLock(String request) {

		ObjectNode root = NodeParser.parse(request);

		ObjectNode data = NodeParser.getObject(root, "data");
		// true calls loopingLockSwitches and false calls loopingUnlockSwitches; null changes
		// nothing.
		Boolean active = NodeParser.getBoolean(data, "active");
		if (active != null) {
			if (active) {
				lockingService.loopingLockSwitches();
			} else {
				lockingService.loopingUnlockSwitches();
			}
		}

		return getLoopingLock();
	}

	@GET
	@Path("downloaddbsql")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response downloadDb() throws InterruptedException, IOException {
		LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, LogCode.TRS04, "Start dumping the database beltalio_spear");
		// pg_dump writes the dump of the named database to standard output, read below; its
		// standard error is inherited, so its messages go to the server's own stderr and not into
		// the download.
		Process p = new ProcessBuilder("pg_dump", "beltalio_spear").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		StringBuilder stringBuilder = new StringBuilder();
		int exitCode;
		// Each line is appended with a newline, so the stored dump ends with one even if the
		// output did not.
		try (Scanner reader = new Scanner(new InputStreamReader(p.getInputStream()))) {
			while (reader.hasNextLine()) {
				String line = reader.nextLine();
				stringBuilder.append(line).append("\n");
			}
			// Scanner hides read errors, so the last one is fetched with ioException() and
			// rethrown, which aborts the request.
			if (reader.ioException() != null) {
				throw reader.ioException();
			}
			// waitFor runs only after all output has been read, so the child is not left blocked
			// on a full pipe while this thread waits for it to exit.
			exitCode = p.waitFor();
		} finally {
			// destroy runs on every path, including a rethrown read error, so the child process is
			// not left behind.
			p.destroy();
		}
		// A nonzero exit discards whatever text was read and replies with a bare 500. Example:
		// exit status 1 logs the status and returns serverError.
		if (exitCode != 0) {
			log.error("pg_dump exited with status {}", exitCode);
			return Response.serverError().build();
		}
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		// getBytes() without a charset uses the platform default, as does the InputStreamReader
		// above, so bytes pass through in that encoding.
		dump.write(stringBuilder.toString().getBytes());
		LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, LogCode.TRS05, "Finish dumping the database beltalio_spear");
		// The file name carries the current time in milliseconds, so each download gets a distinct
		// name.
		return Response.ok(dump.toByteArray(), MediaType.APPLICATION_OCTET_STREAM)
				.header("Content-disposition", "attachment; filename = beltalio_spear_dump_" + new Date().getTime() + ".sql")
				.build();
	}

    @GET
    @Path("downloaddbjson")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadDbJSON() throws InterruptedException, IOException {
        // Only the switches and links arrays are filled; the other arrays and the two settings
        // nodes are written empty, apart from code and app_version.
        LogHelper.log(SpearConfig.DEBUG_LEVEL_NOTIFICATIONS, LogCode.TRS06, "Start dumping the database beltalio_spear to json");

        ObjectNode root =  NodeBuilder.createNode();
        ArrayNode switchesNode =  root.putArray("switches");
        ArrayNode linksNode =  root.putArray("links");
        root.putArray("routers");
        root.putArray("nosdnedges");
        root.putArray("networks");
        root.putArray("hostisolationmap");
        root.putArray("hosts");
        ObjectNode networksettingsNode =  NodeBuilder.createNode();
        ObjectNode settingsNode =  NodeBuilder.createNode();
        root.putArray("schedulers");
        root.putArray("triggers");
        root.putArray("conditions");
        root.putArray("actions");
        // The code dump_json is the marker that importDbJSON checks before reading the file.
        NodeBuilder.put(root, "code", "dump_json");
        NodeBuilder.put(root, "app_version", spearManager.getVersion());
        NodeBuilder.put(root, "networksettings", networksettingsNode);
        NodeBuilder.put(root, "settings", settingsNode);


        JPAQuery query = null;

        QSwitchEntity qSwitchEntity = QSwitchEntity.switchEntity;
        query = databaseService.getQuery().from(qSwitchEntity);

        List<SwitchEntity> switches = query.list(qSwitchEntity);
        for (SwitchEntity switchEntity : switches) {
            ObjectNode itemNode = NodeBuilder.createNode();
            itemNode.put("dpid", switchEntity.getDpid().toString());
            // Null names and descriptions are written as empty strings; x and y are written as
            // stored.
            itemNode.put("name", Optional.ofNullable(switchEntity.getName()).orElse(""));
            itemNode.put("description", Optional.ofNullable(switchEntity.getDescription()).orElse(""));
            itemNode.put("x", switchEntity.getX());
            itemNode.put("y", switchEntity.getY());
            switchesNode.add(itemNode);
        }

        //add routers to the same section with switchers
        QRouterEntity qRouterEntity = QRouterEntity.routerEntity;
        query = databaseService.getQuery().from(qRouterEntity);

        // Routers go into the switches array without a dpid field, which is how the import tells
        // them apart and skips them.
        List<RouterEntity> routers = query.list(qRouterEntity);
        for (RouterEntity routerEntity : routers) {
            ObjectNode itemNode = NodeBuilder.createNode();
            itemNode.put("name", Optional.ofNullable(routerEntity.getName()).orElse(""));
            itemNode.put("description", Optional.ofNullable(routerEntity.getDescription()).orElse(""));
            itemNode.put("x", routerEntity.getX());
            itemNode.put("y", routerEntity.getY());
            switchesNode.add(itemNode);
        }

        QLinkEntity qLinkEntity = QLinkEntity.linkEntity;
        query = databaseService.getQuery().from(qLinkEntity);

        List<LinkEntity> links = query.list(qLinkEntity);
        for (LinkEntity linkEntity : links) {
            ObjectNode itemNode = NodeBuilder.createNode();

            //extracting dpids
            String firstDpid = null;
            String secondDpid = null;
            // Both ends of a link are resolved by scanning the full switch list for a matching id,
            // so an end that is not a switch keeps a null dpid. Example: a link from switch id 3
            // to router id 7 gets a dpid only for the first end.
            for (SwitchEntity switchEntity : switches) {
                if (switchEntity.getId().equals(linkEntity.getFirstDeviceEntity().getId())) {
                    firstDpid = switchEntity.getDpid().toString();
                }
                if (switchEntity.getId().equals(linkEntity.getSecondDeviceEntity().getId())) {
                    secondDpid = switchEntity.getDpid().toString();
                }
            }

            itemNode.put("name", Optional.ofNullable(linkEntity.getName()).orElse(""));
            itemNode.put("description", Optional.ofNullable(linkEntity.getDescription()).orElse(""));
            itemNode.put("first_device_entity_type", linkEntity.getFirstDeviceEntity().getType());
            itemNode.put("first_device_entity_id", linkEntity.getFirstDeviceEntity().getId());
            // Jackson writes a null String as JSON null, which the import reads as a null dpid.
            itemNode.put("first_device_entity_dpid", firstDpid);
            itemNode.put("first_port", linkEntity.getFirstPort());
            itemNode.put("second_device_entity_type", linkEntity.getSecondDeviceEntity().getType());
            itemNode.put("second_device_entity_id", linkEntity.getSecondDeviceEntity().getId());
            itemNode.put("second_device_entity_dpid", secondDpid);
            itemNode.put("second_port", linkEntity.getSecondPort());
            linksNode.add(itemNode);
        }

        // The JSON text is sent as an octet-stream attachment with a millisecond timestamp in the
        // .json file name.
        return Response.ok(root.toString(), MediaType.APPLICATION_OCTET_STREAM)
                .header("Content-disposition", "attachment; filename = beltalio_spear_dump_" + new Date().getTime() + ".json")
                .build();
    }

    @POST
    @Path("importdbjson")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response importDbJSON(@Context HttpServletRequest request,
                                 @FormDataParam("file") InputStream fileInputStream,
                                 @FormDataParam("file") FormDataContentDisposition disposition) {

        //10mb
        if (request.getContentLength() > 10 * 1024 * 1024) {
            // The limit is 10 * 1024 * 1024 = 10485760 bytes on the whole request, checked before
            // the body is read; a length the request does not state is reported as -1 and passes.
            return error(ErrorsBuilder.buildUploadErrorJson(GeneralError.FILE_TOO_BIG)).build();
        }

        // Only a file written by downloaddbjson is taken.
        ArrayNode switchesArray = null;
        ArrayNode linksArray = null;
        try {
            ObjectNode root = JsonParser.parse(IOUtils.toString(fileInputStream, "UTF-8"));
            // Anything that fails to parse, or lacks code dump_json or either array, leaves an
            // array null and ends in an INVALID_FORMAT error before any update.
            if ("dump_json".equals(NodeParser.getString(root, "code"))) {
                switchesArray = NodeParser.getArray(root, "switches");
                linksArray = NodeParser.getArray(root, "links");
            }
        } catch (Exception e) {
            LogHelper.log(SpearConfig.DEBUG_LEVEL_WARNINGS, "The uploaded file is not JSON: {}", e.getMessage());
        }
        if (switchesArray == null || linksArray == null) {
            return error(ErrorsBuilder.buildUploadErrorJson(GeneralError.INVALID_FORMAT)).build();
        }

        // Routers (no dpid) and switches this database does not hold are skipped.
        for (JsonNode switchNode : switchesArray) {
            String dpid = NodeParser.getString(switchNode, "dpid");
            // Entries without a dpid give null here and are skipped, which covers the router
            // entries that the export puts into the switches array.
            SwitchEntity switchEntity = dpid == null ? null : databaseService.findSwitchByDpid(DataPathId.dpid(dpid));
            if (switchEntity != null) {
                // All four fields are set from the file as read, so the file's values replace what
                // the database holds for that switch.
                switchEntity.setName(NodeParser.getString(switchNode, "name"));
                switchEntity.setDescription(NodeParser.getString(switchNode, "description"));
                switchEntity.setX(NodeParser.getInteger(switchNode, "x"));
                switchEntity.setY(NodeParser.getInteger(switchNode, "y"));
                databaseService.update(switchEntity);
            }
        }

        // A link is matched by the dpid and port of both ends; links to a router (null dpid) are skipped.
        for (JsonNode linkNode : linksArray) {
            // Both dpids must be present; with ports read as longs, they form the two connection
            // points that findLink matches against.
            String firstDpid = NodeParser.getString(linkNode, "first_device_entity_dpid");
            String secondDpid = NodeParser.getString(linkNode, "second_device_entity_dpid");
            // A link is found only when both ends match by dpid and port, and only its name and
            // description are copied.
            LinkEntity linkEntity = firstDpid == null || secondDpid == null ? null : databaseService.findLink(new TopologyLink(
                    new ConnectionPoint(DataPathId.dpid(firstDpid), BigPortNumber.bpn(NodeParser.getLong(linkNode, "first_port"))),
                    new ConnectionPoint(DataPathId.dpid(secondDpid), BigPortNumber.bpn(NodeParser.getLong(linkNode, "second_port")))));
            if (linkEntity != null) {
                linkEntity.setName(NodeParser.getString(linkNode, "name"));
                linkEntity.setDescription(NodeParser.getString(linkNode, "description"));
                databaseService.update(linkEntity);
            }
        }
        // Replies ok even when no switch or link matched, so an import can succeed without
        // changing anything.
        return ok().build();
    }

}
