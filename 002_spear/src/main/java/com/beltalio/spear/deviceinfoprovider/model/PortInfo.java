/*
 * Tracks traffic on one switch port from counter readings. addSample keeps the newest readings
 * first. The speed getters turn the gap between the newest reading and an older one into bits per
 * second, and getLoad scales their sum against the value set by setMaxSpeed. Taking the link down
 * discards every reading, so speeds and load read zero until enough new samples arrive.
 */
package com.beltalio.spear.deviceinfoprovider.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PortInfo {

    private List<PortInfoSample> samples = new ArrayList<>();
    private long maxTransfer;
    private boolean isLinkUp;
    /**
     * Two samples means the default speeds compare the newest reading with the one just before it.
     */
    private final int DEFAULT_SAMPLES_AMOUNT = 2;

    /**
     * Inserts at index 0 so get(0) is always the newest sample. The list is capped at ten, and the
     * oldest entry is dropped first.
     */
    public void addSample(final long rx, final long tx, final Date time){
        samples.add(0, new PortInfoSample(rx, tx, time));
        if(samples.size() > 10){
            samples.remove(samples.size()-1);
        }
    }

    public Long getTransferSpeed(){
        return getUploadSpeed() + getDownloadSpeed();
    }

    public Long getUploadSpeed(){
        return getUploadSpeed(DEFAULT_SAMPLES_AMOUNT);
    }

    public Long getDownloadSpeed(){
        return getDownloadSpeed(DEFAULT_SAMPLES_AMOUNT);
    }

    public float getLoad(){
        final float load = getLoad(DEFAULT_SAMPLES_AMOUNT);
        // Caps the result at 1 when the measured traffic exceeds the configured maximum.
        return (load > 1) ? 1 : load;
    }

    /**
     * Returns 0 until samplesAmount readings exist. A samplesAmount above ten can never be met,
     * because addSample caps the list at ten.
     */
    public Long getUploadSpeed(int samplesAmount){
        if(samples.size() < samplesAmount){
            return 0L;
        }

        // Uses integer math: the tx delta times 8, divided by the whole seconds elapsed. For
        // example, tx 3000 then 5000 two seconds apart gives (5000-3000)*8/(2000/1000) = 8000.
        // Readings less than a second apart make the divisor 0, which throws and yields 0.
        try {
            //busy / time -> (bits/sec)
            return ((samples.get(0).tx - samples.get(samplesAmount-1).tx) * 8 / ((samples.get(0).time.getTime() - samples.get(samplesAmount-1).time.getTime()) / 1000));
        }catch (ArithmeticException e){
            return 0L;
        }
    }

    public Long getDownloadSpeed(int samplesAmount){
        if(samples.size() < samplesAmount){
            return 0L;
        }

        // Same formula as the upload speed, applied to the rx counters.
        try {
            //busy / time -> (bits/sec)
            return ((samples.get(0).rx - samples.get(samplesAmount-1).rx) * 8 / ((samples.get(0).time.getTime() - samples.get(samplesAmount-1).time.getTime()) / 1000));
        }catch (ArithmeticException e){
            return 0L;
        }
    }

    public float getLoad(int samplesAmount){
        if(samples.size() < samplesAmount){
            return 0F;
        }

        // The sum is divided by 1000 in long arithmetic before the float conversion, so fractions
        // are dropped. For example, 8000 + 1500 becomes 9, and with maxTransfer 100 the load is
        // 0.09.
        final float currTransfer = (getDownloadSpeed(samplesAmount) + getUploadSpeed(samplesAmount)) / 1000L;
        try {
            return (maxTransfer == 0) ? 0F : (currTransfer / (float) maxTransfer);
        }catch (ArithmeticException e){
            return 0F;
        }
    }

    public long getMaxSpeed() {
        return maxTransfer;
    }

    public void setMaxSpeed(long maxSpeed) {
        this.maxTransfer = maxSpeed;
    }

    @Override
    public String toString() {
        if(isLinkUp()){
            return "Download: " + getDownloadSpeed() + ". Upload: " + getUploadSpeed() + ". Load: " + getLoad() + ". Max: " + getMaxSpeed();
        }

        return "Link down";
    }

    public boolean isLinkUp() {
        return isLinkUp;
    }

    public void setLinkUp(boolean isLinkUp) {
        // Clearing here means later speeds are computed only from readings taken after the link
        // came back up.
        if(!isLinkUp){
            samples.clear();
        }
        this.isLinkUp = isLinkUp;
    }

    public List<PortInfoSample> getSamples() {
        return samples;
    }
}
