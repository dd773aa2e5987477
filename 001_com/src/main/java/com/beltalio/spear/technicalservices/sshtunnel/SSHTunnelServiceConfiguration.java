package com.beltalio.spear.technicalservices.sshtunnel;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Scans this package and its subpackages, which registers SSHTunnelServiceImpl.
 */
@Configuration
@ComponentScan
public class SSHTunnelServiceConfiguration {
}
