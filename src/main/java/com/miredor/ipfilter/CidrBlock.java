/*
 * Parses an IPv4 block written as four dotted octets and a prefix length, keeps the address and a
 * netmask as four-octet arrays, and derives the first and last address of the block as packed
 * ints. The static helpers convert between dotted text and the same packed form, most significant
 * octet first, so their results can be compared with networkAddress and broadcastAddress.
 */
package com.miredor.ipfilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CidrBlock {
    
    // private class variables
    int[] address;
    /**
     * Four octets built from the prefix length, index 0 most significant; stays all zero when the
     * text does not match or the prefix is above 32, just as address stays all zero on a
     * non-matching string.
     */
    int[] netmask;
    
    public CidrBlock(String cidrAddress) {
        this.address = new int[4];
        this.netmask = new int[4];
        
        // reference for the ranges
        int[] octetMasks = new int[] {0x00, 0x80, 0xC0, 0xE0, 0xF0, 0xF8, 0xFC, 0xFE, 0xFF};
        
        // parse the address
        Pattern pattern = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})/(\\d{1,2})");
        // octetMasks[k] is an octet with k leading one bits, for k from 0 to 8.
        Matcher matcher = pattern.matcher(cidrAddress);
        
        if(matcher.matches()) {
            // parse the netmask
            int mask = Integer.parseInt(matcher.group(5));
            
            // Each pass takes 8 bits off mask: for /20 the octets come out 0xFF, 0xFF,
            // octetMasks[4] = 0xF0 and, once mask has gone negative, 0x00, i.e. 255.255.240.0.
            if(mask <= 32) {
                for(int i = 0; i < 4; i++) {
                    if(mask > 8) {
                        this.netmask[i] = octetMasks[8];
                    } else {
                        if(mask < 0) {
                            this.netmask[i] = 0x00;
                        } else {
                            this.netmask[i] = octetMasks[mask];
                        }
                    }
                    
                    // next iteration use next octet
                    mask -= 8;
                }
            }
            
            // parse the address for the network
            for(int i = 1; i <= 4; i++) {
                int octet = Integer.parseInt(matcher.group(i));
                // A value of 256 or more is not stored, leaving that octet at zero.
                if(octet < 256) this.address[i - 1] = octet;
            }
        }
    }
    
    public final int networkAddress() {
        int networkAddress = 0;
        
        for(int i = 0; i < 4; i++) {
            networkAddress += this.address[i] & this.netmask[i];
            if(i < 3) networkAddress <<= 8;
        }
        
        return networkAddress;
    }
    
    public final int broadcastAddress() {
        int broadcastAddr = 0;
        
        for(int i = 0; i < 4; i++) {
            broadcastAddr += (this.address[i] & this.netmask[i]) | (~this.netmask[i] & 0x000000FF);
            if(i < 3) broadcastAddr <<= 8;
        }
        
        return broadcastAddr;
    }
    
    public static int parseAddress(String addressString) {
        int addrAsInt = 0;
        boolean matching = true;
        
        Pattern pattern = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
        Matcher matcher = pattern.matcher(addressString);
        
        if(matcher.matches()) {
            for(int i = 1; i <= 4; i++) {
                int currentField = Integer.parseInt(matcher.group(i));
                
                if(currentField > 0xFF) {
                    matching = false;
                    break;
                }
            }
        } else matching = false;
        
        if(matching) {
            // Shifts after each of the first three octets so the fourth, ORed in below, lands in
            // the low byte.
            for(int i = 1; i < 4; i++) {
                int currentField = Integer.parseInt(matcher.group(i));
                addrAsInt |= currentField;
                addrAsInt <<= 8;
            }
            // add the last octet
            addrAsInt |= Integer.parseInt(matcher.group(4));
        } else addrAsInt = -1;
        
        return addrAsInt;
    }
    
    public static String formatAddress(int address) {
        int[] octets = new int[4];
        StringBuffer returnString = new StringBuffer();
        
        // Fills octets from the last back to the first, taking the low byte each time; the 0xFF
        // mask drops the sign bits that >>= copies in, so 0xC0A82000 formats as 192.168.32.0.
        for(int i = 3; i >= 0; i--) {
            octets[i] = address & 0x000000FF;
            address >>= 8;
        }
        
        for(int i = 0; i < 3; i++) {
            returnString.append(octets[i] + ".");
        }
        
        returnString.append(octets[3]);
        
        return returnString.toString();
    }
}
