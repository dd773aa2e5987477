package com.beltalio.spear.businesslogic.routers;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Only enables component scanning of this package; declares no beans itself.
 */
@Configuration
@ComponentScan
public class RoutersConfiguration {
}
