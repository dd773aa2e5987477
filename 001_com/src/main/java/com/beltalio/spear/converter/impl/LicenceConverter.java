/*
 * Converts Licence entities to a JSON summary, and builds them from a licence description whose
 * field names differ from the output ones. toJson derives support from the trial and expired
 * flags, formats the expiration date, and lists features as an object of lower-cased names mapped
 * to true. fromJson reads number, customer, an expiration time in seconds, the trial flag and an
 * array of feature names.
 */
package com.beltalio.spear.converter.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.converter.api.Converter;
import com.beltalio.spear.domain.entity.Licence;
import com.beltalio.spear.domain.entity.enums.ApplicationFeature;
import com.beltalio.spear.utils.json.NodeBuilder;
import com.beltalio.spear.utils.json.NodeParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * Converts a Licence entity
 */
@Service
public class LicenceConverter implements Converter<Licence> {

    @Override
    public JsonNode toJson(Licence licence) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode objectNode = mapper.createObjectNode();

        NodeBuilder.put(objectNode, "customer", licence.getCustomer());
        NodeBuilder.put(objectNode, "nr", licence.getNumber());
        NodeBuilder.put(objectNode, "trial", licence.isTrial());
        NodeBuilder.put(objectNode, "expired", licence.isExpired());
        // support is true only when the licence is neither a trial nor expired.
        NodeBuilder.put(objectNode, "support", !licence.isTrial() && !licence.isExpired());

        // An expiration date equal to the epoch instant, new Date(0), is left out of the output.
        if (!licence.getExpirationDate().equals(new Date(0))) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            NodeBuilder.put(objectNode, "expiration_date", df.format(licence.getExpirationDate()));
        }

        ObjectNode featuresNode = objectNode.putObject("features");
        for (ApplicationFeature feature : licence.getFeatures()) {
            // Each feature becomes a key made of its toString text in lower case, with the value
            // true; a feature whose text is ABC appears as abc: true.
            featuresNode.put(feature.toString().toLowerCase(), true);
        }

        return objectNode;
    }

    @Override
    public Licence fromJson(Licence object, JsonNode node) {
        ObjectNode on = (ObjectNode) node;

        object.setNumber(NodeParser.getString(on, "number"));
        object.setCustomer(NodeParser.getString(on, "customer"));
        // expirationDate arrives in seconds, while Date takes milliseconds, hence the factor 1000:
        // a value of 90 becomes 90000 ms after the epoch.
        object.setExpirationDate(new Date(on.get("expirationDate").asLong() * 1000));
        object.setTrial(on.get("trial").asBoolean());

        ArrayNode featuresArray = (ArrayNode) on.get("features");
        // Feature names must match ApplicationFeature constants exactly, and they are added to the
        // collection object already holds.
        for (JsonNode feature : featuresArray) {
            object.getFeatures().add(ApplicationFeature.valueOf(feature.asText()));
        }

        return object;
    }

    @Override
    public Licence fromJson(JsonNode node) {
        return fromJson(new Licence(), node);
    }

}
