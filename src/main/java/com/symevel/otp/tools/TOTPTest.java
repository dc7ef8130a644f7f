/*
 * Command-line driver that prints TOTP tokens. With five arguments it computes one token for a
 * given key, time, digit count, algorithm and interval. Otherwise it makes random keys and prints
 * a token for the current time, using the shared Config settings.
 */
package com.symevel.otp.tools;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;

public class TOTPTest {
    
    public Config config;
    
    public static void main(final String[] args) {
    
        new TOTPTest().run(args);
    }
    
    public void run(final String[] args) {
    
        // Sets the zone used when simulate formats times; parsing in test takes the zone from the
        // offset written in the date string.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        int test = 1;
        if (args.length == 5) {
            test(args[0], args[1], args[2], args[3], args[4]);
        } else {
            try {
                // With no arguments or a non-number, test stays at 1, because the index or parse
                // exception is caught.
                test = Integer.parseInt(args[0]);
            } catch (final Exception e) {
                // keep the default of one run
            }
            // With three or four arguments, args[1] names the config file; with fewer, Config()
            // loads nothing and the current static values are used.
            if (args.length > 2) {
                config = new Config(args[1]);
            } else {
                config = new Config();
            }
            for (int i = 0; i < test; i++) {
                simulate();
            }
        }
    }
    
    /**
     * Dates passed to test must match this pattern, ending in a numeric zone offset such as +0000.
     */
    public SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
    
    public void test(final String key, final String date, final String digits, final String crypto,
            final String interval) {
    
        try {
            final byte[] keyBytes = new Base32().decode(key);
            final Date d = sdf.parse(date);
            final long time = d.getTime();
            final int INTERVAL = Integer.parseInt(interval);
            // Counts whole intervals since the epoch: 59000 ms with a 30 s interval gives 59 / 30
            // = 1. That is sent as the single byte 0x01, which generateTOTP left-pads to eight
            // bytes.
            final long T1 = (time / 1000) / INTERVAL;
            final String token = TOTP.generateTOTP(keyBytes, BigInteger.valueOf(T1).toByteArray(),
                    Integer.parseInt(digits), crypto);
            System.out.println("TEST");
            System.out.println("KEY IN " + "BASE32" + " : " + "\"" + key + "\"");
            System.out.println("KEY IN " + "HEX" + " : " + "\"" + Hex.encodeHexString(keyBytes).toUpperCase() + "\"");
            System.out.println("TIME : " + date);
            System.out.println("TIME VALUE : " + BigInteger.valueOf(T1).toString());
            System.out.println("TOTP : " + token);
            System.out.println("CRYPTO : " + crypto);
            System.out.println("INTERVAL : " + interval + "s ");
            System.out.println("");
            System.out.println("");
        } catch (final Exception e) {
            e.printStackTrace();
        }
        
    }
    
    public void simulate() {
    
        final SecureRandom random = new SecureRandom();
        // The random key is always 20 bytes, whatever Config.KEYLENGTH holds.
        final byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        
        final Base32 base32 = new Base32();
        final String key = base32.encodeToString(bytes);
        final long time = System.currentTimeMillis();
        final long T1 = (time / 1000) / Config.INTERVAL;
        // Digits and algorithm come from Config here, whereas test takes them as arguments.
        final String token = TOTP.token(bytes, BigInteger.valueOf(T1).toByteArray());
        System.out.println("SIMULATE");
        System.out.println("KEY IN " + "BASE32" + " : " + "\"" + key + "\"");
        System.out.println("KEY IN " + "HEX" + " : " + "\"" + Hex.encodeHexString(bytes).toUpperCase() + "\"");
        System.out.println("TIME : " + sdf.format(new Date(time)));
        System.out.println("TIME VALUE : " + BigInteger.valueOf(T1).toString());
        System.out.println("TOTP : " + token);
        System.out.println("CRYPTO : " + Config.CRYPTO);
        System.out.println("INTERVAL : " + Config.INTERVAL + "s ");
        System.out.println("");
        System.out.println("");
        
    }
}
