/*
 * Makes Spring scan this package and its subpackages, registering the device info components as
 * beans.
 */
package com.beltalio.spear.businesslogic.deviceinfoprovider;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class DeviceInfoProviderConfiguration {
}
