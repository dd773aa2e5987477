/*
 * Spring configuration class that registers the components found by scanning this class's package
 * and its subpackages.
 */
package com.beltalio.spear.businesslogic.lockingservice;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class LockingServiceConfiguration {

}
