/*
 * Maps MacAddress attributes to string columns and back, using the type's toString to write and
 * MacAddress.mac to parse.
 */
package com.beltalio.spear.dao.attributeconverter;

import com.hp.util.ip.MacAddress;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter(autoApply = true)
public class MacAddressConverter implements AttributeConverter<MacAddress, String> {
    @Override
    public String convertToDatabaseColumn(MacAddress macAddress) {
        // A null attribute is stored as a SQL null instead of reaching toString.
        if (macAddress == null) {
            return null;
        }

        return macAddress.toString();
    }

    @Override
    public MacAddress convertToEntityAttribute(String stringMac) {
        // A null column reads back as a null attribute.
        if (stringMac == null) {
            return null;
        }

        return MacAddress.mac(stringMac);
    }
}
