// Stand-in of the controller SDK type Dns, written from the program's calls.
package com.hp.util.pkt;

public class Dns implements Protocol {
    final byte[] bytes;     // the message as on the wire (with the 2-byte length over TCP)
    final int txId;
    final int flags;
    final Record[] queries;
    final int answerCount;

    Dns(byte[] bytes, int txId, int flags, Record[] queries, int answerCount) {
        this.bytes = bytes;
        this.txId = txId;
        this.flags = flags;
        this.queries = queries;
        this.answerCount = answerCount;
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
        StringBuilder sb = new StringBuilder("DNS: #" + txId + (query() ? " QUERY" : " RESPONSE") + " rcode=" + (flags & 0xf));
        for (Record q : queries) {
            sb.append(" [").append(q).append(']');
        }
        return sb.append(" answers=").append(answerCount).toString();
    }

    public static class Record {
        final String name;
        final int type;
        final int clazz;

        Record(String name, int type, int clazz) {
            this.name = name;
            this.type = type;
            this.clazz = clazz;
        }

        @Override
        public String toString() {
            String t;
            switch (type) {
                case 1: t = "A"; break;
                case 2: t = "NS"; break;
                case 5: t = "CNAME"; break;
                case 6: t = "SOA"; break;
                case 12: t = "PTR"; break;
                case 15: t = "MX"; break;
                case 16: t = "TXT"; break;
                case 28: t = "AAAA"; break;
                case 33: t = "SRV"; break;
                case 255: t = "ANY"; break;
                default: t = "TYPE" + type;
            }
            return name + " " + t + (clazz == 1 ? "" : " CLASS" + clazz);
        }
    }
}
