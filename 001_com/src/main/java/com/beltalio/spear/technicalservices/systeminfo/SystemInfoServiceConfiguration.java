/*
 * Spring configuration whose component scan covers this package and its subpackages, which
 * registers the system-info @Service implementation.
 */
package com.beltalio.spear.technicalservices.systeminfo;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@ComponentScan
@Configuration
public class SystemInfoServiceConfiguration {
}
