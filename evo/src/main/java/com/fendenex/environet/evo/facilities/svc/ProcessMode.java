package com.fendenex.environet.evo.facilities.svc;

/** How a Modbus device's responses are processed. */
public enum ProcessMode {
    TCP, RTU, ASCII
}
