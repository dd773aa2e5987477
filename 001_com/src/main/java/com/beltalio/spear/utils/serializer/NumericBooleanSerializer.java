/*
 * Jackson serializer that writes a Boolean as a number: true becomes 1 and false 0. Null is
 * written as -1, which NumericBooleanDeserializer reads back as null rather than as a boolean.
 */
package com.beltalio.spear.utils.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class NumericBooleanSerializer extends JsonSerializer<Boolean> {

    @Override
    public void serialize(Boolean bool, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException {
        if(bool == null){
            generator.writeNumber(-1);
        }
        else {
            generator.writeNumber(bool ? 1 : 0);
        }

    }
}
