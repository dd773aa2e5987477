package com.beltalio.spear.technicalservices.mail;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Scans this package and its subpackages, which registers MailServiceImpl.
 */
@Configuration
@ComponentScan
public class MailServiceConfiguration {
}
