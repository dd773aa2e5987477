package com.beltalio.spear.springproxy;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Scans this package, which registers SpearSpringProxy.
 */
@Configuration
@ComponentScan
public class SpearSpringProxyConfiguration {
}
