/*
 * Maps IpAddress attributes to string columns and back, using the type's toString to write and
 * IpAddress.ip to parse.
 */
package com.beltalio.spear.dao.attributeconverter;

import com.hp.util.ip.IpAddress;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter(autoApply = true)
public class IpAddressConverter implements AttributeConverter<IpAddress, String> {
    @Override
    public String convertToDatabaseColumn(IpAddress ipAddress) {
        // A null attribute is stored as a SQL null instead of reaching toString.
        if (ipAddress == null) {
            return null;
        }

        return ipAddress.toString();
    }

    @Override
    public IpAddress convertToEntityAttribute(String stringIp) {
        // A null column reads back as a null attribute.
        if (stringIp == null) {
            return null;
        }

        return IpAddress.ip(stringIp);
    }
}
