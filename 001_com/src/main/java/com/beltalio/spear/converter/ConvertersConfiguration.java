package com.beltalio.spear.converter;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Handles all converters.
 */
@Configuration
@ComponentScan
public class ConvertersConfiguration {
}
