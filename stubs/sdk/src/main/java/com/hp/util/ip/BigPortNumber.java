// Stand-in of the controller SDK type BigPortNumber (32-bit unsigned OpenFlow port), written from the program's calls.
package com.hp.util.ip;

public final class BigPortNumber {
    private final long number;

    private BigPortNumber(long number) {
        if (number < 0 || number > 0xffffffffL) {
            throw new IllegalArgumentException("Port number out of range: " + number);
        }
        this.number = number;
    }

    public static BigPortNumber valueOf(long number) {
        return new BigPortNumber(number);
    }

    public static BigPortNumber bpn(long number) {
        return new BigPortNumber(number);
    }

    public long toLong() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BigPortNumber && ((BigPortNumber) o).number == number;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(number);
    }

    @Override
    public String toString() {
        return Long.toString(number);
    }
}
