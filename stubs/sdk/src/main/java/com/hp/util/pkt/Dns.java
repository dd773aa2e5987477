// Stand-in of the controller SDK type Dns, written from the program's calls.
package com.hp.util.pkt;

public class Dns implements Protocol {
    final byte[] bytes;     // the message as on the wire (with the 2-byte length over TCP)
    final int txId;
    final int flags;
    final Record[] queries;

    Dns(byte[] bytes, int txId, int flags, Record[] queries) {
        this.bytes = bytes;
        this.txId = txId;
        this.flags = flags;
        this.queries = queries;
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.DNS;
    }

    public int txId() {
        return txId;
    }

    /** True for a query, false for a response. */
    public boolean query() {
        return (flags & 0x8000) == 0;
    }

    public Record[] queries() {
        return queries.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DNS: #" + txId + (query() ? " QUERY" : " RESPONSE"));
        for (Record q : queries) {
            sb.append(" [").append(q).append(']');
        }
        return sb.toString();
    }

    /** A question: the queried domain name and record type. */
    public static class Record {
        final String name;
        final int type;

        Record(String name, int type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String toString() {
            return name + " type " + type;
        }
    }
}
