/*
 * Spring configuration that component-scans its own package and the subpackages below it, so that
 * the connection tester's services are registered as beans.
 */
package com.beltalio.spear.businesslogic.connectiontester;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class ConnectionTesterServiceConfiguration {
}
