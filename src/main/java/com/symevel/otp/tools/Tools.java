/*
 * Byte and string helpers: modular key addition, hex parsing, hex dumps and Base32 grouping.
 */
package com.symevel.otp.tools;

import java.math.BigInteger;

public class Tools {
    
    public static byte[] mergeKey(final byte[] seed, final byte[] key, final int interval) {
    
        // zl is 1 followed by interval zero bytes, which is 256^interval. The sum therefore has at
        // least interval+1 bytes, so the copy offset is never negative, and the copy keeps (seed +
        // key) mod 256^interval, both read unsigned. With interval 2, FF FF plus 00 02 gives
        // 0x20001, and 00 01 is kept.
        final byte[] zl = new byte[interval + 1];
        zl[0] = (byte) 0x01;
        for (int i = 1; i <= interval; i++) {
            zl[i] = (byte) 0x00;
        }
        BigInteger dzl = new BigInteger(1, zl);
        dzl = dzl.add(new BigInteger(1, seed)).add(new BigInteger(1, key));
        final byte[] bk = new byte[interval];
        
        System.arraycopy(dzl.toByteArray(), dzl.toByteArray().length - interval, bk, 0, bk.length);
        return bk;
    }
    
    public static byte[] hexStr2Bytes(final String src) {
    
        // The 10 prefix keeps leading zero bytes and is then dropped: "00FF" becomes 10 00 FF,
        // returned as 00 FF. src needs an even digit count.
        final byte[] bts = new BigInteger("10" + src, 16).toByteArray();
        final byte[] res = new byte[bts.length - 1];
        System.arraycopy(bts, 1, res, 0, res.length);
        return res;
    }
    
    public static String debugByte(final byte[] bytes) {
    
        final StringBuffer sb = new StringBuffer();
        for (final byte bye : bytes) {
            sb.append(String.format("%02X ", bye));
        }
        return sb.toString();
    }
    
    public static String debugByteAdv(final byte[] bytes) {
    
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%d.%02X ", i, bytes[i]));
        }
        return sb.toString();
    }
    
    public static String readableBASE32(final String base32) {
    
        if (base32 == null) {
            return base32;
        }
        if (base32.trim().length() == 0) {
            return base32;
        }
        final StringBuffer r = new StringBuffer(base32);
        // Each insert shifts later characters right, so stepping by 5 puts a '-' after every four:
        // ABCDEFGHIJ becomes ABCD-EFGH-IJ.
        for (int i = 4; i < r.length(); i += 5) {
            r.insert(i, '-');
        }
        return r.toString();
        
    }
}
