/*
 * Finds an address by which this device can be reached on the local network.
 */
package m20.bgm.downloader.tvclient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

    /** 本机在局域网中的 IPv4 地址，没有时为本机回环地址 */
    public static String getLocalIPAddress() throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                // Returns the first non-loopback IPv4 address in interface enumeration order and
                // skips IPv6 addresses.
                if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        // Without such an address, the loopback address is returned instead of null or an
        // exception.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
