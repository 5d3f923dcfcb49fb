/*
 * Answers whether any network interface besides loopback is up, as a rough check that the device
 * is online.
 */
package com.soltazo.animals;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /** Whether a network interface other than loopback is up. */
    static boolean isOnline() {
        try {
            for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (final SocketException e) {
            // Failing to list the interfaces counts as offline.
            e.printStackTrace();
        }
        return false;
    }
}
