package com.beltalio.spear.springproxy;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the static accessor to the Spring context.
 */
@Configuration
public class SpearSpringProxyConfiguration {

    @Bean
    public SpearSpringProxy spearSpringProxy() {
        return new SpearSpringProxy();
    }
}
