package com.fendenex.environet.evo.facilities.svc;

/** Byte and word order of multi-register Modbus values. */
public enum ByteOrder {
    BIG_ENDIAN, LITTLE_ENDIAN, BIG_ENDIAN_WORD_SWAP, LITTLE_ENDIAN_WORD_SWAP
}
