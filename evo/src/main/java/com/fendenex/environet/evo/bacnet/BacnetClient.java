/*
 * Wraps a BACnet/IP connection built with bacnet4j. The constructor sets up the network and
 * transport, `initialize` creates and starts the local device on them, `deviceExists` searches for
 * a remote device through it, and `terminate` shuts it down. `localDevice` stays null until
 * `initialize` runs, so `initialize` must come before `deviceExists` or `terminate`.
 */
package com.fendenex.environet.evo.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.npdu.ip.IpNetworkBuilder;
import com.serotonin.bacnet4j.transport.DefaultTransport;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.util.RemoteDeviceFinder;

public class BacnetClient {

    IpNetwork network;
    Transport transport;
    LocalDevice localDevice;
    private static final int NETWORK_PREFIX_LENGTH = 24;

    public BacnetClient(String hostAddress, Integer port) {
        if (port == null) {
            // 0xBAC0 is 47808, the standard BACnet/IP UDP port, and is used when the caller gives
            // no port.
            port = 0xBAC0;
        }
        // `hostAddress` is passed as the broadcast address together with a 24-bit network prefix.
        network = new IpNetworkBuilder()
                .withPort(port)
                .withBroadcast(hostAddress, NETWORK_PREFIX_LENGTH)
                .build();
        transport = new DefaultTransport(network);
    }

    public void initialize(int deviceNumber) throws Exception {
        localDevice = new LocalDevice(deviceNumber, transport);
        localDevice.initialize();
    }

    public boolean deviceExists(int remoteId) {
    	boolean deviceExists = false;
        RemoteDeviceFinder.RemoteDeviceFuture remoteFuture = RemoteDeviceFinder.findDevice(localDevice, remoteId);
        RemoteDevice remoteDevice = null;
		try {
			// `get()` blocks until the finder resolves. Any exception it throws, whatever the
			// cause, is reported as the device not existing and yields false.
			remoteDevice = remoteFuture.get();
			deviceExists = true;
		} catch (Exception e) {
			System.err.println("Remote device with id " + remoteId + " does NOT exist!");
		}
		return deviceExists;
    }


    public void terminate() {
        localDevice.terminate();
    }

}
