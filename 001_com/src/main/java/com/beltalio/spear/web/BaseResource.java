/*
 * Provides the shared base for the REST resources. As its fields are initialized, each instance
 * looks up its services, converters and repositories through SpearSpringProxy, and it also holds a
 * Jackson ObjectMapper and a Bean Validation factory. Subclasses read request bodies with
 * getObjectFromData, which unwraps the "data" member, binds it to a class and validates it. They
 * answer through success, error, notImplemented or internalError. The helpers
 * addLastStateToElement and addPaginationNode add fields to Jackson object nodes, so they must run
 * before a subclass turns the node into a string.
 */
package com.beltalio.spear.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.of.ctl.ControllerService;
import com.hp.sdn.adm.license.LicenseService;
import com.hp.sdn.rs.misc.ControllerResource;
import com.beltalio.spear.adapter.api.HPAdapterService;
import com.beltalio.spear.businesslogic.arp.api.ArpService;
import com.beltalio.spear.businesslogic.clearpassconnector.api.ClearPassConnector;
import com.beltalio.spear.businesslogic.connectiontester.api.ConnectionTesterService;
import com.beltalio.spear.businesslogic.deviceinfoprovider.api.DeviceInfoProvider;
import com.beltalio.spear.businesslogic.deviceinfoprovider.database.DeviceInfoSwitchPortsInfoUpdater;
import com.beltalio.spear.businesslogic.dnsmanager.api.DnsManagerService;
import com.beltalio.spear.businesslogic.flow.api.FlowService;
import com.beltalio.spear.businesslogic.flow.database.FlowsDatabase;
import com.beltalio.spear.businesslogic.hosts.api.HostsService;
import com.beltalio.spear.businesslogic.hosts.impl.HostsManager;
import com.beltalio.spear.businesslogic.hostsisolations.networks.api.HostIsolationsService;
import com.beltalio.spear.businesslogic.lockingservice.api.LockingService;
import com.beltalio.spear.businesslogic.names.api.NamesService;
import com.beltalio.spear.businesslogic.networkprogramming.api.ElementsService;
import com.beltalio.spear.businesslogic.networks.api.NetworksService;
import com.beltalio.spear.businesslogic.nosdnedges.api.NosdnedgesManager;
import com.beltalio.spear.businesslogic.nosdnedges.api.NosdnedgesRepository;
import com.beltalio.spear.businesslogic.packettransmitter.api.PacketTransmitterService;
import com.beltalio.spear.businesslogic.ports.api.PortsManager;
import com.beltalio.spear.businesslogic.routers.api.RoutersManager;
import com.beltalio.spear.businesslogic.routers.api.RoutersRepository;
import com.beltalio.spear.businesslogic.settings.api.SettingsService;
import com.beltalio.spear.businesslogic.topology.api.TopologyService;
import com.beltalio.spear.businesslogic.trees.api.TreesService;
import com.beltalio.spear.businesslogic.wanbalancers.api.WanbalancersManager;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.converter.impl.ActionConverter;
import com.beltalio.spear.converter.impl.ConditionConverter;
import com.beltalio.spear.converter.impl.LicenceConverter;
import com.beltalio.spear.converter.impl.LinkEntityConverter;
import com.beltalio.spear.converter.impl.LogEntryConverter;
import com.beltalio.spear.converter.impl.NetworkSettingsEntityConverter;
import com.beltalio.spear.converter.impl.NosdnedgeEntityConverter;
import com.beltalio.spear.converter.impl.PathEntityConverter;
import com.beltalio.spear.converter.impl.RouterEntityConverter;
import com.beltalio.spear.converter.impl.SchedulerConverter;
import com.beltalio.spear.converter.impl.SettingsConverter;
import com.beltalio.spear.converter.impl.SwitchEntityConverter;
import com.beltalio.spear.converter.impl.TreeEntityConverter;
import com.beltalio.spear.converter.impl.TriggerConverter;
import com.beltalio.spear.dao.api.DatabaseService;
import com.beltalio.spear.domain.entity.Action;
import com.beltalio.spear.domain.entity.Condition;
import com.beltalio.spear.domain.entity.Licence;
import com.beltalio.spear.domain.entity.LinkEntity;
import com.beltalio.spear.domain.entity.LogEntry;
import com.beltalio.spear.domain.entity.NetworkSettingsEntity;
import com.beltalio.spear.domain.entity.NosdnedgeEntity;
import com.beltalio.spear.domain.entity.PathEntity;
import com.beltalio.spear.domain.entity.RouterEntity;
import com.beltalio.spear.domain.entity.Scheduler;
import com.beltalio.spear.domain.entity.Settings;
import com.beltalio.spear.domain.entity.SwitchEntity;
import com.beltalio.spear.domain.entity.TreeEntity;
import com.beltalio.spear.domain.entity.Trigger;
import com.beltalio.spear.domain.exception.BeanValidationException;
import com.beltalio.spear.domain.exception.ParserException;
import com.beltalio.spear.manager.api.NetworkManager;
import com.beltalio.spear.manager.api.SpearManager;
import com.beltalio.spear.manager.licence.api.LicenceService;
import com.beltalio.spear.springproxy.SpearSpringProxy;
import com.beltalio.spear.technicalservices.logger.api.DatabaseLogger;
import com.beltalio.spear.technicalservices.mail.api.MailService;
import com.beltalio.spear.technicalservices.sshtunnel.api.SSHTunnelService;
import com.beltalio.spear.technicalservices.systeminfo.api.SystemInfoService;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.ws.rs.core.Response;

public class BaseResource extends ControllerResource
{
    /**
     * Field initializers run in declaration order each time a resource object is constructed, so
     * every lookup below happens per instance before any subclass constructor body runs. If one
     * getBean call throws, construction of the whole resource stops.
     */
    protected NetworksService networksService = SpearSpringProxy.getBean(NetworksService.class);
    protected HostIsolationsService hostIsolationsService = SpearSpringProxy.getBean(HostIsolationsService.class);
    protected TreesService treesService = SpearSpringProxy.getBean(TreesService.class);
    protected ArpService arpService = SpearSpringProxy.getBean(ArpService.class);
    protected FlowsDatabase flowsDatabase = SpearSpringProxy.getBean(FlowsDatabase.class);
    protected ControllerService controllerService = SpearSpringProxy.getBean(ControllerService.class);
    protected LicenseService licenseService = SpearSpringProxy.getBean(LicenseService.class);
    protected HPAdapterService hpAdapterService = SpearSpringProxy.getBean(HPAdapterService.class);
    protected SpearManager spearManager = SpearSpringProxy.getBean(SpearManager.class);
    protected LicenceService licenceService = SpearSpringProxy.getBean(LicenceService.class);
    protected ElementsService elementsService = SpearSpringProxy.getBean(ElementsService.class);
    protected DatabaseService databaseService = SpearSpringProxy.getBean(DatabaseService.class);
    protected DeviceInfoProvider deviceInfoProvider = SpearSpringProxy.getBean(DeviceInfoProvider.class);
    protected NamesService namesService = SpearSpringProxy.getBean(NamesService.class);
    protected MailService mailService = SpearSpringProxy.getBean(MailService.class);
    protected SettingsService settingsService = SpearSpringProxy.getBean(SettingsService.class);
    protected ConnectionTesterService connectionTesterService = SpearSpringProxy.getBean(ConnectionTesterService.class);
    protected SSHTunnelService sshTunnelService = SpearSpringProxy.getBean(SSHTunnelService.class);
    /**
     * Each converter field is typed by the Converter interface but is fetched by its concrete
     * class, so the lookup asks for that exact implementation type.
     */
    protected Converter<Action> actionConverter = SpearSpringProxy.getBean(ActionConverter.class);
    protected Converter<Condition> conditionConverter = SpearSpringProxy.getBean(ConditionConverter.class);
    protected Converter<Licence> licenceConverter = SpearSpringProxy.getBean(LicenceConverter.class);
    protected Converter<LinkEntity> linkEntityConverter = SpearSpringProxy.getBean(LinkEntityConverter.class);
    protected Converter<LogEntry> logEntryConverter = SpearSpringProxy.getBean(LogEntryConverter.class);
    protected Converter<NetworkSettingsEntity> networkSettingsEntityConverter = SpearSpringProxy.getBean(NetworkSettingsEntityConverter.class);
    protected Converter<PathEntity> pathEntityConverter = SpearSpringProxy.getBean(PathEntityConverter.class);
    protected Converter<RouterEntity> routerEntityConverter = SpearSpringProxy.getBean(RouterEntityConverter.class);
    protected Converter<NosdnedgeEntity> nosdnedgeEntityConverter = SpearSpringProxy.getBean(NosdnedgeEntityConverter.class);
    protected Converter<Scheduler> schedulerConverter = SpearSpringProxy.getBean(SchedulerConverter.class);
    protected Converter<Settings> settingsConverter = SpearSpringProxy.getBean(SettingsConverter.class);
    protected Converter<SwitchEntity> switchEntityConverter = SpearSpringProxy.getBean(SwitchEntityConverter.class);
    protected Converter<TreeEntity> treeEntityConverter = SpearSpringProxy.getBean(TreeEntityConverter.class);
    protected Converter<Trigger> triggerConverter = SpearSpringProxy.getBean(TriggerConverter.class);
    protected HostsService hostsService = SpearSpringProxy.getBean(HostsService.class);
    protected TopologyService topologyService = SpearSpringProxy.getBean(TopologyService.class);
    protected NetworkManager networkManager = SpearSpringProxy.getBean(NetworkManager.class);
    protected LockingService lockingService = SpearSpringProxy.getBean(LockingService.class);
    protected DatabaseLogger databaseLogger = SpearSpringProxy.getBean(DatabaseLogger.class);
    protected SystemInfoService systemInfoService = SpearSpringProxy.getBean(SystemInfoService.class);
    protected ClearPassConnector clearPassConnector = SpearSpringProxy.getBean(ClearPassConnector.class);
    protected PortsManager portsManager = SpearSpringProxy.getBean(PortsManager.class);
    protected RoutersManager routersManager = SpearSpringProxy.getBean(RoutersManager.class);
    protected RoutersRepository routersRepository = SpearSpringProxy.getBean(RoutersRepository.class);
    protected NosdnedgesManager nosdnedgesManager = SpearSpringProxy.getBean(NosdnedgesManager.class);
    protected NosdnedgesRepository nosdnedgesRepository = SpearSpringProxy.getBean(NosdnedgesRepository.class);
    protected PacketTransmitterService packetTransmitterService = SpearSpringProxy.getBean(PacketTransmitterService.class);
    protected DeviceInfoSwitchPortsInfoUpdater deviceInfoSwitchPortsInfoUpdater = SpearSpringProxy.getBean(DeviceInfoSwitchPortsInfoUpdater.class);
    protected HostsManager hostsManager = SpearSpringProxy.getBean(HostsManager.class);
    protected FlowService flowService = SpearSpringProxy.getBean(FlowService.class);
    protected DnsManagerService dnsManagerService = SpearSpringProxy.getBean(DnsManagerService.class);
    protected WanbalancersManager wanbalancersManager = SpearSpringProxy.getBean(WanbalancersManager.class);

    /**
     * One mapper per resource instance: getObjectFromData uses it for parsing, success uses it for
     * serializing, and subclasses use it to create nodes.
     */
    protected ObjectMapper mapper = new ObjectMapper();
    /**
     * Built when the instance is created, from the default Bean Validation provider found on the
     * classpath; getValidator draws validators from it.
     */
    protected ValidatorFactory validatorFactory = Validation.buildDefaultValidatorFactory();

    /**
     * Answers 422 with the given text as the body; callers pass error JSON and call build()
     * themselves, so they can add to the builder first.
     */
    protected Response.ResponseBuilder error(String content)
    {
        return Response.status(422).entity(content);
    }

    /**
     * Returns a builder with no body, so the caller still has to call build().
     */
    protected Response.ResponseBuilder notImplemented()
    {
        return Response.status(501);
    }

    protected Response.ResponseBuilder internalError()
    {
        return Response.status(500);
    }

    /**
     * Looks up the element's last known state by id and writes it as "lastState" on the given
     * node, replacing any existing field with that name.
     */
    protected void addLastStateToElement(ObjectNode on, Long id)
    {
        Boolean elementState = elementsService.getElementLastState(id);

        // -1 when no state is known, otherwise 1 or 0
        Integer state = elementState == null ? -1 : (elementState ? 1 : 0);

        on.put("lastState", state);
    }

    /**
     * Adds a "pagination" object holding limit, page and all to the given node, replacing any
     * existing "pagination" member; this overload takes an Integer total.
     */
    protected void addPaginationNode(ObjectNode on, Integer limit, Integer page, Integer all)
    {
        // A local mapper, not the field, creates the child node; it yields the same kind of empty
        // object node.
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode paginationNode = mapper.createObjectNode();
        paginationNode.put("limit", limit);
        paginationNode.put("page", page);
        paginationNode.put("all", all);
        on.put("pagination", paginationNode);
    }

    /**
     * Gives the same output as the Integer overload, for a Long total such as the count a query
     * returns.
     */
    protected void addPaginationNode(ObjectNode on, Integer limit, Integer page, Long all)
    {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode paginationNode = mapper.createObjectNode();
        paginationNode.put("limit", limit);
        paginationNode.put("page", page);
        paginationNode.put("all", all);
        on.put("pagination", paginationNode);
    }

    /**
     * Expects a body shaped like {"data": {...}}. The tree is parsed, the "data" member is written
     * back to a string and bound to objectClass, and the result is then checked against its
     * constraint annotations.
     */
    protected <T> T getObjectFromData(String json, Class<T> objectClass)
    {
        T obj;

        try
        {
            // If the body has no "data" member, get returns null and toString throws, so that case
            // ends up in the catch below together with malformed JSON and binding failures.
            obj = mapper.readValue(mapper.readTree(json).get("data").toString(), objectClass);
        }
        catch (Exception e)
        {
            // Every parse or binding failure, checked or not, is wrapped in ParserException, so
            // callers see one exception type.
            throw new ParserException(e);
        }

        // Runs only after binding succeeded. Even one constraint violation raises
        // BeanValidationException carrying the whole set; the object is returned only when the set
        // is empty.
        Set<ConstraintViolation<T>> validationResult = getValidator().validate(obj);
        if (!validationResult.isEmpty())
        {
            throw new BeanValidationException(validationResult);
        }

        return obj;
    }

    /**
     * Asks the factory for a validator on every call rather than keeping one.
     */
    protected Validator getValidator()
    {
        return validatorFactory.getValidator();
    }

    /**
     * Serializes data as the 200 body. If serialization fails, the stack trace is printed and a
     * 500 is returned.
     */
    protected Response success(Object data)
    {
        String result = null;

        try
        {
            result = mapper.writeValueAsString(data);
        }
        catch (JsonProcessingException e)
        {
            e.printStackTrace();
            return internalError().build();
        }

        // Passes the serialized JSON string as the body to the inherited ok builder.
        return ok(result).build();
    }

    /**
     * Builds the inherited ok() response with no body argument, for calls that only need a success
     * status.
     */
    protected Response success()
    {
        return ok().build();
    }
}
