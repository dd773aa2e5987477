/*
 * Holds a licence whose only persisted column is the key. Customer, number, trial flag, expiration
 * date and features are transient and are filled only when fromJson decodes a JSON string. toJson
 * then reports them along with derived expired and support flags and one true entry per feature,
 * and hasFeature answers lookups from the same list.
 */
package com.beltalio.spear.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.beltalio.spear.model.enums.ApplicationFeature;
import com.beltalio.spear.utils.json.NodeBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * License.
 */
@Entity
@Table(name = "licences")
public class Licence extends BaseEntity {

    private static final long serialVersionUID = 1L;

    // License key
    @Lob
    @Column(nullable = false)
    private String key;

    // Customer
    @Transient
    private String customer;

    //License number
    @Transient
    private String number;

    // Trial indicator
    @Transient
    private Boolean trial;

    // Expiration date
    @Transient
    private Date expirationDate;

    // List of features
    @Transient
    private List<ApplicationFeature> features = new ArrayList<>();

    /**
     * Returns a JSON node with license data.
     *
     * @return JSON node
     */
    public ObjectNode toJson() {
        ObjectMapper mapper = new ObjectMapper();

        ObjectNode objectNode = mapper.createObjectNode();

        NodeBuilder.put(objectNode, "customer", getCustomer());
        NodeBuilder.put(objectNode, "nr", getNumber());
        // support is true only when the licence is neither a trial nor expired. Both getters
        // return Boolean, so toJson needs trial and expirationDate set, or it throws
        // NullPointerException.
        NodeBuilder.put(objectNode, "trial", isTrial());
        NodeBuilder.put(objectNode, "expired", isExpired());
        NodeBuilder.put(objectNode, "support", !isTrial() && !isExpired());

        // A date equal to the epoch start, which fromJson produces from an expirationDate of 0,
        // leaves expiration_date out of the output.
        if (!getExpirationDate().equals(new Date(0))) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            NodeBuilder.put(objectNode, "expiration_date", df.format(getExpirationDate()));
        }

        ObjectNode featuresNode = objectNode.putObject("features");
        for (ApplicationFeature feature : features) {
            // Each feature becomes a lowercase key mapped to true, and absent features get no key.
            featuresNode.put(feature.toString().toLowerCase(), true);
        }

        return objectNode;
    }

    /**
     * Decodes a string to populate the license fields.
     *
     * @param json license string
     */
    public void fromJson(String json) {
        try {
            ObjectNode on = (ObjectNode) new ObjectMapper().readTree(json);
            this.setNumber(on.get("number").asText());
            this.setCustomer(on.get("customer").asText());
            // The JSON value is in seconds and Date takes milliseconds, so 5 becomes 5000.
            this.setExpirationDate(new Date(on.get("expirationDate").asLong() * 1000));
            this.setTrial(on.get("trial").asBoolean());
            ArrayNode featuresArray = (ArrayNode) on.get("features");
            // Features are appended without clearing the list, so a second call adds them again
            // and keeps the duplicates.
            for (JsonNode feature : featuresArray) {
                features.add(ApplicationFeature.valueOf(feature.asText()));
            }
        } catch (Exception e) {
            // Any failure, such as a missing field or an unknown feature name rejected by valueOf,
            // is printed and swallowed. Fields set before the failure keep their new values, and
            // later ones are skipped.
            e.printStackTrace();
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Boolean isTrial() {
        return trial;
    }

    public void setTrial(Boolean trial) {
        this.trial = trial;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public Boolean isExpired() {
        // Compares against the current time on each call, so the result can change without any
        // field changing.
        return this.getExpirationDate().before(new Date());
    }

    public Boolean hasFeature(ApplicationFeature feature) {
        return features.contains(feature);
    }
}
