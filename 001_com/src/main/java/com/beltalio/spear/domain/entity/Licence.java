/*
 * Stores a licence key in the licences table, while customer, number, trial flag, expiration date
 * and features are transient. Those transient fields are never written to the database and, after
 * loading, stay null (features stays an empty list) until code fills them through the setters or
 * the feature list.
 */
package com.beltalio.spear.domain.entity;

import com.beltalio.spear.domain.entity.enums.ApplicationFeature;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "licences")
public class Licence extends BaseEntity {
    private static final long serialVersionUID = 1L;

    /**
     * key is a required TEXT column and the only field declared here that is persisted.
     */
    @Column(nullable = false, columnDefinition = "TEXT")
    private String key;

    @Transient
    private String customer;
    @Transient
    private String number;
    @Transient
    private Boolean trial;
    @Transient
    private Date expirationDate;
    /**
     * There is no setter for features; callers add entries to the list returned by getFeatures,
     * which is this same instance.
     */
    @Transient
    private List<ApplicationFeature> features =  new ArrayList<>();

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

    /**
     * Returns the boxed flag, which stays null until setTrial is called.
     */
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

    /**
     * Compares the expiration date with the current clock; with no date set this throws
     * NullPointerException, and a date equal to now to the millisecond counts as not expired.
     */
    public Boolean isExpired() {
        return getExpirationDate().before(new Date());
    }

    public List<ApplicationFeature> getFeatures() {
        return features;
    }

    public Boolean hasFeature(ApplicationFeature feature) {
        return features.contains(feature);
    }
}
