// Stand-in of the controller SDK type PortNumber (16-bit TCP/UDP port), written from the program's calls.
package com.hp.util.ip;

public final class PortNumber {
    private final int number;

    private PortNumber(int number) {
        if (number < 0 || number > 0xffff) {
            throw new IllegalArgumentException("Port number out of range: " + number);
        }
        this.number = number;
    }

    public static PortNumber valueOf(int number) {
        return new PortNumber(number);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PortNumber && ((PortNumber) o).number == number;
    }

    @Override
    public int hashCode() {
        return number;
    }

    @Override
    public String toString() {
        return Integer.toString(number);
    }
}
