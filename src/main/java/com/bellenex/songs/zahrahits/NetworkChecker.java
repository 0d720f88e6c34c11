package com.bellenex.songs.zahrahits;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether a network is up: an interface other than loopback that is up and has an address.
 */
final class NetworkChecker {
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements())
                    return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
