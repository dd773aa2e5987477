/*
 * Spring configuration that registers components found in this package and its subpackages.
 */
package com.beltalio.spear.businesslogic.flow;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class FlowServiceConfiguration {
}
