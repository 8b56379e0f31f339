/*
 * Checks CidrBlock's network and broadcast bounds and its conversion between dotted text and int
 * addresses, including first octets above 127, which make the int negative.
 */
package com.miredor.ipfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The network bounds and address conversions that every report's queries rest on. */
class CidrBlockTest {

    @Test
    void prefixInsideAnOctetGivesTheNetworkAndBroadcastBounds() {
        CidrBlock block = new CidrBlock("10.1.20.7/20");
        assertEquals(CidrBlock.parseAddress("10.1.16.0"), block.networkAddress());
        assertEquals(CidrBlock.parseAddress("10.1.31.255"), block.broadcastAddress());
        assertEquals("10.1.31.255", CidrBlock.formatAddress(block.broadcastAddress()));
    }

    @Test
    void addressesAboveTheSignBitRoundTripAndMalformedOnesAreRefused() {
        assertEquals("192.168.1.10", CidrBlock.formatAddress(CidrBlock.parseAddress("192.168.1.10")));
        assertEquals(-1, CidrBlock.parseAddress("192.168.1.256"));
        assertEquals(-1, CidrBlock.parseAddress("192.168.1"));
        CidrBlock unparsed = new CidrBlock("192.168.1.0");
        assertEquals(0, unparsed.networkAddress());
        assertEquals(-1, unparsed.broadcastAddress());
    }
}
