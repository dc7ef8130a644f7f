/*
 * Reads big-endian integers from a byte array at an offset. Each byte is masked to 0 to 255 before
 * shifting so its sign bit does not spread.
 */
package com.symevel.otp.tools;

public class Byte2Java {
    
    private final static int BYTE = 0x000000FF;
    
    /**
     * Same bits as byte2UShort but cast to short: bytes FF FE give -2 here and 65534 there.
     */
    public static short byte2Short(final byte[] bd, final int offset) {
    
        return (short) (((bd[offset] & BYTE) << 8) | (bd[offset + 1] & BYTE));
    }
    
    public static int byte2UShort(final byte[] bd, final int offset) {
    
        return ((bd[offset] & BYTE) << 8) | (bd[offset + 1] & BYTE);
    }
    
    public static int byte2Int(final byte[] bd, final int offset) {
    
        return ((bd[offset] & BYTE) << 24) | ((bd[offset + 1] & BYTE) << 16) | ((bd[offset + 2] & BYTE) << 8)
                | (bd[offset + 3] & BYTE);
    }
    
    public static long byte2Long(final byte[] bd, final int offset) {
    
        long value = 0;
        for (int loop = offset; loop < offset + 8; loop++) {
            value = (value << 8) | (bd[loop] & BYTE);
        }
        return value;
    }
    
}
