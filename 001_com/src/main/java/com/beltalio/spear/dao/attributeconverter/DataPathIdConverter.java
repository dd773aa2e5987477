/*
 * Maps DataPathId attributes to string columns and back, using the type's toString to write and
 * DataPathId.dpid to parse.
 */
package com.beltalio.spear.dao.attributeconverter;

import com.hp.of.lib.dt.DataPathId;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

@Converter(autoApply = true)
public class DataPathIdConverter implements AttributeConverter<DataPathId, String> {
    @Override
    public String convertToDatabaseColumn(DataPathId dataPathId) {
        // A null attribute is stored as a SQL null instead of reaching toString.
        if (dataPathId == null) {
            return null;
        }

        return dataPathId.toString();
    }

    @Override
    public DataPathId convertToEntityAttribute(String stringDpid) {
        // A null column reads back as a null attribute.
        if (stringDpid == null) {
            return null;
        }

        return DataPathId.dpid(stringDpid);
    }
}
