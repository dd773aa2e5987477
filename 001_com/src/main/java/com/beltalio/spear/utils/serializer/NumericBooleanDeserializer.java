/*
 * Jackson deserializer that reads the current token as an int and maps 0 to false, 1 to true, and
 * any other number, such as 2 or -1, to null.
 */
package com.beltalio.spear.utils.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class NumericBooleanDeserializer extends JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonParser parser, DeserializationContext context) throws IOException {

        if(parser.getIntValue()==0){
            return false;
        }
        else
        if(parser.getIntValue()==1) {
            return true;
        }
        // This also covers -1, the value NumericBooleanSerializer writes for null.
        return null;
    }
}
