/*
 * Spring configuration that component-scans this package and its subpackages for broadcast beans.
 */
package com.beltalio.spear.businesslogic.broadcast;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class BroadcastServiceConfiguration {

}
