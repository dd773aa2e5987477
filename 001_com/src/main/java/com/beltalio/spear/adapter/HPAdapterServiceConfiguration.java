/*
 * Spring configuration that registers the beans found in this package and its subpackages.
 */
package com.beltalio.spear.adapter;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class HPAdapterServiceConfiguration {
}
