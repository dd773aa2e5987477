/*
 * Holds the live state of one switch port. Traffic samples are kept newest first, and upload,
 * download and load figures come from the difference between the newest sample and an older one.
 * Link state, counts of blocked DNS and DHCP packets, and per-interval packet counters are kept
 * alongside. The counters become per-second rates only when calcPacketCountPerSec is called, and
 * that call also resets them. Storm blockers for ARP, DNS and DHCP each keep an end date and a
 * counter, and calcNextTimeoutForStormBlocker uses the counter to lengthen the next timeout.
 */
package com.beltalio.spear.businesslogic.deviceinfoprovider.model;

import com.beltalio.spear.utils.datetime.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PortInfo {
    /**
     * One reading of the port's rx and tx counters with its timestamp; the speed code multiplies
     * the differences by 8, so the counters are treated as bytes.
     */
    private class PortInfoSample {
        public PortInfoSample(long rx, long tx, Date time) {
            this.rx = rx;
            this.tx = tx;
            this.time = time;
        }

        public long rx;
        public long tx;

        public Date time;

        @Override
        public String toString() {
            return String.format("rx: %d, tx: %d, time: %s", rx, tx, time.getTime());
        }
    }

    /**
     * Two samples means speed is measured between the newest sample and the one just before it.
     */
    private final int DEFAULT_SAMPLES_AMOUNT = 2;

    private List<PortInfoSample> samples = new ArrayList<>();

    private long maxTransfer;

    private boolean isLinkUp;

    public void addSample(long rx, long tx, Date time) {
        // Inserting at index 0 keeps the list newest first, which the speed methods rely on, so
        // callers must add samples in time order; the oldest entry is dropped once there are more
        // than 10.
        samples.add(0, new PortInfoSample(rx, tx, time));
        if (samples.size() > 10)
            samples.remove(samples.size() - 1);
    }

    /**
     * @return current transfer speed in bps
     */
    public Long getTransferSpeed() {
        return getUploadSpeed() + getDownloadSpeed();
    }

    /**
     * @return current upload speed in bps
     */
    public Long getUploadSpeed() {
        return getUploadSpeed(DEFAULT_SAMPLES_AMOUNT);
    }

    /**
     * @return current download speed in bps
     */
    public Long getDownloadSpeed() {
        return getDownloadSpeed(DEFAULT_SAMPLES_AMOUNT);
    }

    /**
     * @return port current load as a fraction of the max speed, capped at 1
     */
    public float getLoad() {
        // The private overload is not floored, so only values above 1 are changed here.
        float load = getLoad(DEFAULT_SAMPLES_AMOUNT);
        return load > 1 ? 1 : load;
    }

    /**
     * @param samplesAmount samples amount to count the speed
     * @return current upload speed in bps
     */
    private Long getUploadSpeed(int samplesAmount) {
        if (samples.size() < samplesAmount)
            return 0L;

        try {
            // Example: tx of 1,000,000 then 1,250,000 bytes, 5000 ms apart, gives 250,000 * 8 / 5
            // = 400,000 bps. Milliseconds are divided by 1000 as a long, so a gap of 1999 ms
            // counts as 1 s, and a gap under 1 s gives a zero divisor, which is caught and
            // returned as 0.
            return (samples.get(0).tx - samples.get(samplesAmount - 1).tx) * 8 /
                    ((samples.get(0).time.getTime() - samples.get(samplesAmount - 1).time.getTime()) / 1000);
        }
        catch (ArithmeticException e) {
            return 0L;
        }
    }

    /**
     * @param samplesAmount samples amount to count the speed
     * @return current download speed in bps
     */
    private Long getDownloadSpeed(int samplesAmount) {
        if (samples.size() < samplesAmount)
            return 0L;

        try {
            return (samples.get(0).rx - samples.get(samplesAmount - 1).rx) * 8 /
                    ((samples.get(0).time.getTime() - samples.get(samplesAmount - 1).time.getTime()) / 1000);
        }
        catch (ArithmeticException e) {
            return 0L;
        }
    }

    /**
     * @param samplesAmount samples amount to count the load
     * @return port current load as a fraction of the max speed
     */
    private float getLoad(int samplesAmount) {
        if (samples.size() < samplesAmount)
            return 0;

        // The bps sum is divided by 1000 as a long before it becomes a float, so maxTransfer is
        // compared in units of 1000 bps. Example: 400,000 + 100,000 bps gives 500, and with
        // maxTransfer 1000 the load is 0.5.
        float currTransfer = (getDownloadSpeed(samplesAmount) + getUploadSpeed(samplesAmount)) / 1000L;

        // A max speed of zero, the default until setMaxSpeed is called, yields load 0 rather than
        // dividing by zero.
        if (maxTransfer == 0)
            return 0;

        return currTransfer / (float)maxTransfer;
    }

    public long getMaxSpeed() {
        return maxTransfer;
    }

    public void setMaxSpeed(long maxSpeed) {
        this.maxTransfer = maxSpeed;
    }

    @Override
    public String toString() {
        if (isLinkUp()) {
            return "Download: " + getDownloadSpeed() +
                    ". Upload: " + getUploadSpeed() +
                    ". Load: " + getLoad() +
                    ". Max: " + getMaxSpeed();
        }
        else
        {
            return "Link down";
        }
    }

    public boolean isLinkUp() {
        return isLinkUp;
    }

    public void setLinkUp(boolean state) {
        // Clearing the samples means speeds read 0 after the link comes back, until two new
        // samples have been added.
        if (!state) { //isLinkUp == false reset samples
            samples.clear();
        }

        isLinkUp = state;
    }


    //protection dhcp and dns info
    //////////////////////////////////////////////////////////////////////////////
    private long blockedDnsPacketCount = 0;
    /**
     * Each increment also records the time of the latest blocked packet.
     */
    public void incrementBlockedDnsPacketCount() {
        blockedDnsPacketCount++;
        blockedDnsPacketLastDate = new Date();
    }
    /**
     * Resetting the count leaves the last blocked date unchanged.
     */
    public void resetBlockedDnsPacketCount() { blockedDnsPacketCount = 0; }
    public long getBlockedDnsPacketCount() { return blockedDnsPacketCount; }

    /**
     * Starts at construction time, so it holds a date before any packet has been blocked.
     */
    private Date blockedDnsPacketLastDate = new Date();
    public Date getBlockedDnsPacketLastDate() { return blockedDnsPacketLastDate; }

    private long blockedDhcpPacketCount = 0;
    public void incrementBlockedDhcpPacketCount() {
        blockedDhcpPacketCount++;
        blockedDhcpPacketLastDate = new Date();
    }
    public void resetBlockedDhcpPacketCount() { blockedDhcpPacketCount = 0; }
    public long getBlockedDhcpPacketCount() { return blockedDhcpPacketCount; }

    private Date blockedDhcpPacketLastDate = new Date();
    public Date getBlockedDhcpPacketLastDate() { return blockedDhcpPacketLastDate; }



    //storm protection dhcp, dns and arp packets
    //////////////////////////////////////////////////////////////////////////////////////////////
    private long dhcpPacketCount = 0;
    private long dnsPacketCount = 0;
    private long arpPacketCount = 0;
    private long icmpPacketCount = 0;

    /**
     * These rates change only in calcPacketCountPerSec and keep their last value between calls.
     */
    private long dhcpPacketCountPerSec = 0;
    private long dnsPacketCountPerSec = 0;
    private long arpPacketCountPerSec = 0;
    private long icmpPacketCountPerSec = 0;

    /**
     * Each storm blocker's counter and end date start at zero and at construction time; the end
     * date moves only when its set timeout method is called.
     */
    private long stormArpBlockerCounter = 0;
    private Date stormArpBlockerEndDate = new Date();

    private long stormDnsBlockerCounter = 0;
    private Date stormDnsBlockerEndDate = new Date();

    private long stormDhcpBlockerCounter = 0;
    private Date stormDhcpBlockerEndDate = new Date();

    public void incrementDhcpPacketCount() { dhcpPacketCount++; }
    public long getDhcpPacketCountPerSec() { return dhcpPacketCountPerSec; }

    public void incrementDnsPacketCount() { dnsPacketCount++; }
    public long getDnsPacketCountPerSec() { return dnsPacketCountPerSec; }

    public void incrementArpPacketCount() { arpPacketCount++; }
    public long getArpPacketCountPerSec() { return arpPacketCountPerSec; }

    public void incrementIcmpPacketCount() { icmpPacketCount++; }
    public long getIcmpPacketCountPerSec() { return icmpPacketCountPerSec; }

    /**
     * Example: 50 ARP packets over 5000 ms gives div 5 and a rate of 10 per second. The raw
     * counters are then zeroed, so each call covers only the packets since the previous call. An
     * interval of 0 makes div zero, so Math.round turns nonzero counts into Long.MAX_VALUE and
     * zero counts into 0.
     */
    public void calcPacketCountPerSec(int intervalInMilisec) {
        float div = (float)intervalInMilisec / 1000f;
        arpPacketCountPerSec = Math.round((float)arpPacketCount / div);
        dhcpPacketCountPerSec = Math.round((float)dhcpPacketCount / div);
        dnsPacketCountPerSec = Math.round((float)dnsPacketCount / div);
        icmpPacketCountPerSec = Math.round((float)icmpPacketCount / div);

        arpPacketCount = 0;
        dhcpPacketCount = 0;
        dnsPacketCount = 0;
        icmpPacketCount = 0;
    }

    public void setStormArpBlockerTimeout(int timeoutSec) {
        // The end date is the current time plus timeoutSec, computed when this is called.
        stormArpBlockerEndDate = DateUtil.addSeconds(new Date(), timeoutSec);
    }
    public boolean isStormArpBlockerTimeouted() {
        return DateUtil.after(new Date(), stormArpBlockerEndDate);
    }

    public void setStormDnsBlockerTimeout(int timeoutSec) {
        stormDnsBlockerEndDate = DateUtil.addSeconds(new Date(), timeoutSec);
    }
    public boolean isStormDnsBlockerTimeouted() {
        return DateUtil.after(new Date(), stormDnsBlockerEndDate);
    }

    public void setStormDhcpBlockerTimeout(int timeoutSec) {
        stormDhcpBlockerEndDate = DateUtil.addSeconds(new Date(), timeoutSec);
    }
    public boolean isStormDhcpBlockerTimeouted() { return DateUtil.after(new Date(), stormDhcpBlockerEndDate); }


    public void incrementStromArpBlockerCounter() { stormArpBlockerCounter++;  }
    public long getStormArpBlockerCounter()  { return stormArpBlockerCounter; }
    public void resetStormArpBlockerCounter() { stormArpBlockerCounter = 0; }
    public long getStormArpBlockerSecondsToTimeout() {
        return DateUtil.secondsBetween(stormArpBlockerEndDate, new Date());
    }

    public void incrementStormDnsBlockerCounter() { stormDnsBlockerCounter++;  }
    public long getStormDnsBlockerCounter()  { return stormDnsBlockerCounter; }
    public void resetStormDnsBlockerCounter() { stormDnsBlockerCounter = 0; }
    public long getStormDnsBlockerSecondsToTimeout() {
        return DateUtil.secondsBetween(stormDnsBlockerEndDate, new Date());
    }

    public void incrementStormDhcpBlockerCounter() { stormDhcpBlockerCounter++;  }
    public long getStormDhcpBlockerCounter()  { return stormDhcpBlockerCounter; }
    public void resetStormDhcpBlockerCounter() { stormDhcpBlockerCounter = 0; }
    public long getStormDhcpBlockerSecondsToTimeout() {
        return DateUtil.secondsBetween(stormDhcpBlockerEndDate, new Date());
    }

    /**
     * The timeout grows with the counter and is capped at ten times the base. Example with timeout
     * 30: counter 0 gives 30, counter 2 gives 90, and counter 9 or any higher value gives 300.
     */
    public static int calcNextTimeoutForStormBlocker(int timeout, long counter) {
        if (counter >= 10)
            return timeout * 10;

        return timeout * (int)(counter + 1);
    }

}
