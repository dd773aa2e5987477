/*
 * Holds one reading of a port's rx and tx counters plus its timestamp; PortInfo subtracts two
 * readings to derive speeds.
 */
package com.beltalio.spear.deviceinfoprovider.model;

import java.util.Date;

class PortInfoSample {
    public long rx;
    public long tx;
    public Date time;

    public PortInfoSample(){
    }

    public PortInfoSample(long rx, long tx, Date time){
        this.rx = rx;
        this.tx = tx;
        this.time = time;
    }

    @Override
    public String toString() {
        return String.format("rx: %d, tx: %d, time: %s", rx, tx, time.getTime());
    }
}
