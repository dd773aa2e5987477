// Stand-in of the controller SDK type MBodyPortStats, written from the program's calls.
package com.hp.of.lib.mp;

import com.hp.util.ip.BigPortNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Byte counters of one port. */
public class MBodyPortStats extends MultipartBody {
    private final BigPortNumber port;
    private final long rxBytes;
    private final long txBytes;

    public MBodyPortStats(BigPortNumber port, long rxBytes, long txBytes) {
        super(MultipartType.PORT_STATS);
        this.port = port;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    public BigPortNumber getPort() {
        return port;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    @Override
    Object[] content() {
        return new Object[] {port, rxBytes, txBytes};
    }

    /** The body of a PORT_STATS reply. */
    public static class Array extends MultipartBody {
        private final List<MBodyPortStats> list;

        public Array(List<MBodyPortStats> list) {
            super(MultipartType.PORT_STATS);
            this.list = Collections.unmodifiableList(new ArrayList<>(list));
        }

        public List<MBodyPortStats> getList() {
            return list;
        }

        @Override
        Object[] content() {
            return list.toArray();
        }
    }
}
