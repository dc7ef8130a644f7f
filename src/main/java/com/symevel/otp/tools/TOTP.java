package com.symevel.otp.tools;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TOTP {
    
    /**
     * Indexed by digit count, so returnDigits must be between 0 and 8; anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] DIGITS_POWER = { 1 // 0
                                              , 10 // 1
                                              , 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };
    
    private static byte[] hmac_sha(final String crypto, final byte[] keyBytes, final byte[] text) {
    
        try {
            final Mac hmac = Mac.getInstance(crypto);
            // Checked security failures, such as an unknown algorithm name, are rethrown
            // unchecked.
            final SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");
            hmac.init(macKey);
            return hmac.doFinal(text);
        } catch (final GeneralSecurityException gse) {
            throw new UndeclaredThrowableException(gse);
        }
    }
    
    /**
     * This method generates a TOTP value for the given set of parameters.
     * 
     * @param key the shared secret
     * @param time a value that reflects a time, left-padded with zeros to 8 bytes if shorter
     * @param returnDigits number of digits to return
     * @param crypto the HMAC algorithm name
     * @return A numeric String in base 10 with returnDigits digits
     */
    
    public static String generateTOTP(final byte[] key, final byte[] time, final int returnDigits, final String crypto) {
    
        final byte[] msg;
        // Left-pads with zeros to 8 bytes, e.g. {0x01,0x02} becomes 00 00 00 00 00 00 01 02. Input
        // of 8 bytes or more is passed through unchanged.
        if (time.length < 8) {
            msg = new byte[8];
            for (int i = 0; i < 8; i++) {
                final int index = i - msg.length;
                if (time.length + index >= 0) {
                    msg[i] = time[index + time.length];
                } else {
                    msg[i] = 0;
                }
            }
        } else {
            msg = time;
        }
        final byte[] hash = hmac_sha(crypto, key, msg);
        // Dynamic truncation: the low nibble of the last byte picks the start, 0 to 15, of a
        // 4-byte window, kept inside a shorter digest such as HmacMD5's 16 bytes; 0x7f clears the
        // sign bit.
        final int offset = Math.min(hash[hash.length - 1] & 0xf, hash.length - 4);
        final int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        // E.g. binary 1234567890 with 6 digits gives 567890; shorter results are then zero-padded
        // to the full width.
        final int otp = binary % DIGITS_POWER[returnDigits];
        String result = Integer.toString(otp);
        while (result.length() < returnDigits) {
            result = "0" + result;
        }
        return result;
    }
    
    public static String token(final byte[] key, final byte[] time) {
    
        return generateTOTP(key, time, Config.DIGITS, Config.CRYPTO);
    }
    
    public static String token(final byte[] key) {
    
        // Time step counter: Unix seconds divided by the interval, e.g. 90s / 60 = 1.
        // BigInteger.toByteArray gives the minimal bytes, which generateTOTP pads.
        final long T = (System.currentTimeMillis() / 1000) / Config.INTERVAL;
        final BigInteger time = BigInteger.valueOf(T);
        return token(key, time.toByteArray());
    }
    
    /**
     * Element 0 is the current step and each later element is one step earlier, so the range also
     * sets how many past steps are accepted.
     */
    public static String[] tokens(final byte[] key, final int range) {
    
        final String[] result = new String[range];
        final long T = (System.currentTimeMillis() / 1000) / Config.INTERVAL;
        BigInteger time = BigInteger.valueOf(T);
        for (int i = 0; i < range; i++) {
            result[i] = token(key, time.toByteArray());
            time = time.subtract(BigInteger.ONE);
        }
        return result;
    }
    
    public static String[] tokens(final byte[] key) {
    
        return tokens(key, Config.TOKENS);
    }
    
}
