package com.beltalio.spear.domain.model;

import com.hp.util.ip.BigPortNumber;

/**
 * A port of a switch port set, with how it is blocked. Equal by all three fields, so a port whose
 * blocking kind changes shows up as removed and added in a set difference.
 */
public class PortStatus {

    private final BigPortNumber number;
    private final boolean totalBlocking;
    private final boolean toRouter;

    public PortStatus(BigPortNumber number, boolean totalBlocking, boolean toRouter) {
        this.number = number;
        this.totalBlocking = totalBlocking;
        this.toRouter = toRouter;
    }

    public BigPortNumber getNumber() {
        return number;
    }

    public boolean isTotalBlocking() {
        return totalBlocking;
    }

    public boolean isToRouter() {
        return toRouter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PortStatus that = (PortStatus) o;

        if (totalBlocking != that.totalBlocking) return false;
        if (toRouter != that.toRouter) return false;
        return number != null ? number.equals(that.number) : that.number == null;
    }

    @Override
    public int hashCode() {
        int result = number != null ? number.hashCode() : 0;
        result = 31 * result + (totalBlocking ? 1 : 0);
        result = 31 * result + (toRouter ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PortStatus{" +
                "number=" + number +
                ", totalBlocking=" + totalBlocking +
                ", toRouter=" + toRouter +
                '}';
    }
}
