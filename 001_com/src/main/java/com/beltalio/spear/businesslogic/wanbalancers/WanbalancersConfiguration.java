/*
 * Spring configuration that component-scans this package and its subpackages, picking up the
 * wanbalancer service.
 */
package com.beltalio.spear.businesslogic.wanbalancers;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class WanbalancersConfiguration {
}
