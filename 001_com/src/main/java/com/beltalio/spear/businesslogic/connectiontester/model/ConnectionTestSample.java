/*
 * Records one ICMP probe to a destination address: when it was sent, whether a reply came, and the
 * latency and 0 to 100 quality score fixed at the moment the reply is marked. Until then latency
 * holds 60000 ms and quality holds 0. Equality and hash code use the sequence number alone, so two
 * samples with the same sequence but different destinations count as the same element in
 * collections.
 */
package com.beltalio.spear.businesslogic.connectiontester.model;

import com.hp.util.ip.IpAddress;
import com.beltalio.spear.utils.datetime.DateUtil;

import java.util.Date;

public class ConnectionTestSample {

    IpAddress destinationAddress;
    int sequence;
    /**
     * Defaults to creation time unless setSentAt replaces it.
     */
    Date sentAt = new Date();

    private Long latency = 60000L;
    private int maxLatency = 200;
    private int quality = 0;

    boolean responseReceived = false;

    public IpAddress getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(IpAddress destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public Date getSentAt() {
        return sentAt;
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public void setMaxLatency(int maxLatency) {
        this.maxLatency = maxLatency;
    }

    public boolean isResponseReceived() {
        return responseReceived;
    }

    public void setResponseReceived(boolean responseReceived) {
        // Marking true measures the time elapsed since sentAt and scores it; marking false only
        // clears the flag and leaves the last latency and quality as they were.
        if (responseReceived)
        {
            this.latency = DateUtil.milisecondsBetweenAbs(sentAt, new Date());
            this.quality = calcQuality();
        }
        this.responseReceived = responseReceived;
    }

    private int calcQuality() {
        // With maxLatency 200: a latency of 150 scores 100; 1000 gives 1000/200 = 5 and 100 - 50 =
        // 50; 2000 gives 0; anything over 2000 returns 0 early.
        float zeroQalityLatency = 10 * maxLatency;

        if (latency > zeroQalityLatency)
            return 0;

        if (latency <= maxLatency)
            return 100;

        float div = (float) latency /  maxLatency;
        return (int) (100.0 - ((100.0 * div)/10.0));
    }

    public boolean isPending() {
        if (responseReceived)
            return false;

        // Pending means no reply yet and less than 10 times maxLatency elapsed, which is 2000 ms
        // by default; isExpired uses a fixed 10 second limit instead.
        return DateUtil.milisecondsBetweenAbs(sentAt, new Date()) < 10 * maxLatency;
    }

    public boolean isExpired() {
        return DateUtil.secondsBetweenAbs(sentAt, new Date()) > 10;
    }

    public Long getLatency() {
        return latency;
    }

    public int getQuality() {
        return quality;
    }

    public Long getQualityAsLong() {
        return (long) quality;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConnectionTestSample sample = (ConnectionTestSample) o;

        return sequence == sample.sequence;
    }

    @Override
    public int hashCode() {
        return sequence;
    }

    @Override
    public String toString() {
        return "ConnectionTestSample{" +
                "destinationAddress=" + destinationAddress +
                ", sequence=" + sequence +
                ", sentAt=" + sentAt +
                ", latency=" + latency +
                ", maxLatency=" + maxLatency +
                ", responseReceived=" + responseReceived +
                '}';
    }
}
