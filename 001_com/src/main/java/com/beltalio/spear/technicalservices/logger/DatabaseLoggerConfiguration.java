package com.beltalio.spear.technicalservices.logger;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Scans this package and its subpackages, which registers DatabaseLoggerImpl.
 */
@Configuration
@ComponentScan
public class DatabaseLoggerConfiguration {
}
