package com.beltalio.spear.activator.config;

import org.apache.camel.impl.DefaultShutdownStrategy;
import org.apache.camel.spring.SpringCamelContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for Apache Camel
 */
@Configuration
public class SpearCamelConfiguration {

    @Bean
    public SpringCamelContext springCamelContext() {
        SpringCamelContext springCamelContext = new SpringCamelContext();
        DefaultShutdownStrategy shutdownStrategy = new DefaultShutdownStrategy();
        // One second (the default unit) for in-flight exchanges before routes are forced down.
        shutdownStrategy.setTimeout(1L);
        springCamelContext.setShutdownStrategy(shutdownStrategy);
        // Caching lets stream bodies be re-read; original messages are not kept.
        springCamelContext.setStreamCaching(true);
        springCamelContext.setAllowUseOriginalMessage(false);
        return springCamelContext;
    }
}
