/*
 * Spring configuration that component-scans this package and its subpackages so the trees beans
 * are registered.
 */
package com.beltalio.spear.businesslogic.trees;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class TreesConfiguration {

}
