package com.beltalio.spear.manager.licence;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the beans of this package and its subpackages through component scanning.
 */
@Configuration
@ComponentScan
public class LicenceServiceConfiguration {

}
