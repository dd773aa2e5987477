// Stand-in of the controller SDK type UnknownProtocol (opaque payload), written from the program's calls.
package com.hp.util.pkt;

public class UnknownProtocol implements Protocol {
    final byte[] bytes;

    UnknownProtocol(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.UNKNOWN;
    }

    @Override
    public String toString() {
        return "Unknown: " + bytes.length + " bytes";
    }

    public static class Builder {
        private byte[] bytes = new byte[0];

        public Builder bytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        public UnknownProtocol build() {
            return new UnknownProtocol(bytes);
        }
    }
}
