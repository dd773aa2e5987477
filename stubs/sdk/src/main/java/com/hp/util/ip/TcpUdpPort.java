// Stand-in of the controller SDK type TcpUdpPort, written from the program's calls.
package com.hp.util.ip;

public final class TcpUdpPort {
    private final int number;
    private final IpProtocol protocol;

    private TcpUdpPort(int number, IpProtocol protocol) {
        if (number < 0 || number > 0xffff) {
            throw new IllegalArgumentException("Port number out of range: " + number);
        }
        this.number = number;
        this.protocol = protocol;
    }

    public static TcpUdpPort tcpPort(int number) {
        return new TcpUdpPort(number, IpProtocol.TCP);
    }

    public static TcpUdpPort udpPort(int number) {
        return new TcpUdpPort(number, IpProtocol.UDP);
    }

    public int toInt() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TcpUdpPort && ((TcpUdpPort) o).number == number && ((TcpUdpPort) o).protocol.equals(protocol);
    }

    @Override
    public int hashCode() {
        return number * 31 + protocol.hashCode();
    }

    @Override
    public String toString() {
        return number + "/" + protocol.toString().toLowerCase();
    }
}
