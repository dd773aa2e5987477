/*
 * Pairs a point in time with a quality value, both set only through the constructor and exposed
 * through getters with no setters, and prints them in toString.
 */
package com.beltalio.spear.businesslogic.connectiontester.model;

import java.util.Date;

public class RouterWANQualityStatistics {
    private Date time;
    private int quality;

    public RouterWANQualityStatistics(Date time, int qualityPercent) {
        this.time = time;
        this.quality = qualityPercent;
    }

    public Date getTime() {
        return time;
    }

    public int getQuality() {
        return quality;
    }

    @Override
    public String toString() {
        return "RouterWANQualityStatistics{" +
                "time=" + time +
                ", quality=" + quality +
                '}';
    }
}
