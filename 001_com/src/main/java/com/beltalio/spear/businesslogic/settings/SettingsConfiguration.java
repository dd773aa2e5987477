package com.beltalio.spear.businesslogic.settings;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration file for com.beltalio.spear.businesslogic.settings package.
 */
@Configuration
@ComponentScan
public class SettingsConfiguration {
}
