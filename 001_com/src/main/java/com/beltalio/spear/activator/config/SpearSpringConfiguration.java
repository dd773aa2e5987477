package com.beltalio.spear.activator.config;

import com.hp.api.auth.AuthenticationService;
import com.hp.of.ctl.ControllerService;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.license.LicenseService;
import com.hp.sdn.adm.system.SequenceService;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.link.LinkService;
import com.hp.sdn.topo.TopologyService;
import com.hp.util.ski.UIExtensionRegistry;
import com.beltalio.spear.adapter.HPAdapterServiceConfiguration;
import com.beltalio.spear.businesslogic.broadcast.BroadcastServiceConfiguration;
import com.beltalio.spear.businesslogic.connectiontester.ConnectionTesterServiceConfiguration;
import com.beltalio.spear.businesslogic.deviceinfoprovider.DeviceInfoProviderConfiguration;
import com.beltalio.spear.businesslogic.flow.FlowServiceConfiguration;
import com.beltalio.spear.businesslogic.hosts.HostsServiceConfiguration;
import com.beltalio.spear.businesslogic.hostsisolations.networks.HostIsolationsConfiguration;
import com.beltalio.spear.businesslogic.lockingservice.LockingServiceConfiguration;
import com.beltalio.spear.businesslogic.names.NamesServiceConfiguration;
import com.beltalio.spear.businesslogic.networkprogramming.NetworkProgrammingConfiguration;
import com.beltalio.spear.businesslogic.networks.NetworksConfiguration;
import com.beltalio.spear.businesslogic.nosdnedges.NosdnedgesConfiguration;
import com.beltalio.spear.businesslogic.ports.PortsManagerConfiguration;
import com.beltalio.spear.businesslogic.routers.RoutersConfiguration;
import com.beltalio.spear.businesslogic.settings.SettingsConfiguration;
import com.beltalio.spear.businesslogic.trees.TreesConfiguration;
import com.beltalio.spear.businesslogic.wanbalancers.WanbalancersConfiguration;
import com.beltalio.spear.converter.ConvertersConfiguration;
import com.beltalio.spear.dao.DatabaseConfiguration;
import com.beltalio.spear.manager.licence.LicenceServiceConfiguration;
import com.beltalio.spear.manager.report.ReportingServiceConfiguration;
import com.beltalio.spear.springproxy.SpearSpringProxyConfiguration;
import com.beltalio.spear.technicalservices.logger.DatabaseLoggerConfiguration;
import com.beltalio.spear.technicalservices.mail.MailServiceConfiguration;
import com.beltalio.spear.technicalservices.sshtunnel.SSHTunnelServiceConfiguration;
import com.beltalio.spear.technicalservices.systeminfo.SystemInfoServiceConfiguration;

import java.time.Clock;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Main configuration for all Spring beans, also it imports other configurations
 * (the ones for other modules) of the system.
 */
@Configuration
@EnableScheduling
@EnableAsync
@EnableTransactionManagement
@PropertySource("classpath:application.properties")
@Import({
        // Besides these imported configurations, the @ComponentScan packages below are scanned.
        // Spring splits that one concatenated string on commas and whitespace, so each listed
        // package is scanned separately, including the entry written without a space after its
        // comma.
        SystemInfoServiceConfiguration.class,
        HPAdapterServiceConfiguration.class,
        SpearSpringProxyConfiguration.class,
        SpearExecutorsConfiguration.class,
        NetworkProgrammingConfiguration.class,
        FlowServiceConfiguration.class,
        HostsServiceConfiguration.class,
        ConnectionTesterServiceConfiguration.class,        
        DeviceInfoProviderConfiguration.class,
        PortsManagerConfiguration.class,
        LockingServiceConfiguration.class,
        DatabaseLoggerConfiguration.class,
        SettingsConfiguration.class,
        LicenceServiceConfiguration.class,
        ReportingServiceConfiguration.class,
        MailServiceConfiguration.class,
        RoutersConfiguration.class,
        NosdnedgesConfiguration.class,
        WanbalancersConfiguration.class,
        ConvertersConfiguration.class,
        NamesServiceConfiguration.class,
        NetworksConfiguration.class,
        HostIsolationsConfiguration.class,
        SpearCamelConfiguration.class,
        TreesConfiguration.class,
        DatabaseConfiguration.class,
        SSHTunnelServiceConfiguration.class,
        SpearSchedulingConfigurerConfiguration.class,
        BroadcastServiceConfiguration.class
})
@ComponentScan({"com.beltalio.spear.manager, "
	+ "com.beltalio.spear.businesslogic.arp.impl, "
        + "com.beltalio.spear.businesslogic.packetsbuffer.impl, "
        + "com.beltalio.spear.businesslogic.packettransmitter.impl, "
        + "com.beltalio.spear.businesslogic.topology.impl,"
        + "com.beltalio.spear.businesslogic.topology.timertask, "
        + "com.beltalio.spear.businesslogic.arp.listener, "
        + "com.beltalio.spear.businesslogic.packetsbuffer.listener, "
        + "com.beltalio.spear.businesslogic.packetsbuffer.timertask, "
        + "com.beltalio.spear.businesslogic.topology.listener, "
        + "com.beltalio.spear.businesslogic.topology.changes, "
        + "com.beltalio.spear.manager, "
	+ "com.beltalio.spear.businesslogic.clearpassconnector, "
	+ "com.beltalio.spear.businesslogic.dhcpmanager, "
	+ "com.beltalio.spear.businesslogic.dnsmanager, "
	+ "com.beltalio.spear.businesslogic.wanbalancers, "
	+ "com.beltalio.spear.technicalservices.notifications, "
	+ "com.beltalio.spear.web.ui, "
        + "com.beltalio.spear.technicalservices.sshtunnel, "
	+ "com.beltalio.spear.businesslogic.broadcast"
})
public class SpearSpringConfiguration {

    // Beans needing the current time can inject this clock; it uses the JVM default time zone as
    // read when the context is built.
    @Bean
    public Clock clock() { return Clock.systemDefaultZone(); }
    
    /* Services taken from the OSGi service registry */
    @Bean
    public ControllerService controllerService() {
        // Each bean below is a singleton, so its OSGi service is looked up once while the context
        // is built; the service must already be registered when the bundle starts.
        return getService(ControllerService.class);
    }

    @Bean
    public LicenseService licenseService() {
        return getService(LicenseService.class);
    }

    @Bean
    public DeviceService deviceService() {
        return getService(DeviceService.class);
    }

    @Bean
    public LinkService linkService() {
        return getService(LinkService.class);
    }

    @Bean
    public TopologyService topologyService() {
        return getService(TopologyService.class);
    }

    @Bean
    public AuthenticationService authenticationService() {
        return getService(AuthenticationService.class);
    }

    @Bean
    public AppService appService() {
        return getService(AppService.class);
    }

    @Bean
    public SequenceService sequenceService() {
        return getService(SequenceService.class);
    }

    @Bean
    public UIExtensionRegistry uiExtensionRegistry() {
        return getService(UIExtensionRegistry.class);
    }
    
    /* UTILITY METHODS */
    private <T> T getService(Class<T> serviceClass) {
        // FrameworkUtil.getBundle returns the bundle that loaded the service interface, so the
        // lookup uses that bundle's context, not this bundle's. getBundleContext is null unless
        // that bundle is starting, active or stopping.
        BundleContext bundleContext = FrameworkUtil.getBundle(serviceClass).getBundleContext();
        // getServiceReference returns null when no service is registered under the class name;
        // with several, the highest ranking, then the lowest service id, is chosen.
        return bundleContext.getService(bundleContext.getServiceReference(serviceClass));
    }
}
