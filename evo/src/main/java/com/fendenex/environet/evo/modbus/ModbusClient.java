/*
 * Wraps a j2mod ModbusTCPMaster for one device address and uses the standard Modbus port when no
 * port is given. The constructor only configures the master; connect opens the link and disconnect
 * closes it, and both turn failures into IOException with the cause kept.
 */
package com.fendenex.environet.evo.modbus;

import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;

import java.io.IOException;

/**
 * A Modbus TCP connection to one device.
 */
public class ModbusClient {

    private static final int DEFAULT_PORT = 502;

    private final ModbusTCPMaster master;

    public ModbusClient(String ipAddress, Integer port, int timeoutMillis) {
        master = new ModbusTCPMaster(ipAddress, port == null ? DEFAULT_PORT : port, timeoutMillis, false);
    }

    public void connect() throws IOException {
        try {
            master.connect();
        } catch (Exception e) {
            throw new IOException("Cannot connect to the Modbus device: " + e.getMessage(), e);
        }
    }

    public void disconnect() throws IOException {
        try {
            master.disconnect();
        } catch (RuntimeException e) {
            throw new IOException("Cannot disconnect from the Modbus device: " + e.getMessage(), e);
        }
    }
}
