/*
 * Unit tests for the one-time-password tools: TOTP codes against known test vectors, the current
 * and earlier codes, reading an ini file into Config, adding keys byte-wise, the hex and Base32
 * helpers, and big-endian byte reading. Config's fields are static and shared by every test, so
 * restore puts them back after each one.
 */
package com.symevel.otp.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class OtpRulesTest {

    private static final byte[] RFC_KEY = "12345678901234567890".getBytes();

    @After
    public void restore() {
        Config.INTERVAL = 60;
        Config.CRYPTO = "HmacSHA1";
        Config.KEYLENGTH = 20;
        Config.DIGITS = 6;
        Config.TOKENS = 2;
    }

    /**
     * Casts each int to a byte so values from 0x80 to 0xFF can be written unsigned; 0xFF becomes
     * -1.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = (byte) values[i];
        return result;
    }

    @Test
    public void totpPadsTheTimeAndTruncatesEveryHash() {
        // RFC 6238, appendix B, at 59 s (step 1 of 30 s)
        assertEquals("94287082", TOTP.generateTOTP(RFC_KEY, bytes(1), 8, "HmacSHA1"));
        // A one-byte time and the same step padded to eight bytes give the same code, so
        // generateTOTP is expected to left-pad the time.
        assertEquals("94287082", TOTP.generateTOTP(RFC_KEY, bytes(0, 0, 0, 0, 0, 0, 0, 1), 8, "HmacSHA1"));
        assertEquals("46119246", TOTP.generateTOTP("12345678901234567890123456789012".getBytes(), bytes(1), 8, "HmacSHA256"));
        assertEquals("90693936", TOTP.generateTOTP(
                "1234567890123456789012345678901234567890123456789012345678901234".getBytes(), bytes(1), 8, "HmacSHA512"));
        // a code with a leading zero keeps all its digits: 07081804 at step 37037036
        assertEquals("07081804", TOTP.generateTOTP(RFC_KEY, BigInteger.valueOf(37037036).toByteArray(), 8, "HmacSHA1"));
        // Six digits are the last six of the eight-digit value: 07081804 modulo 10^6 is 081804,
        // and the leading zero is kept.
        assertEquals("081804", TOTP.generateTOTP(RFC_KEY, BigInteger.valueOf(37037036).toByteArray(), 6, "HmacSHA1"));
        // HmacMD5's 16-byte digest: every step gives a code, whatever its last nibble
        for (int step = 0; step < 64; step++)
            assertEquals(6, TOTP.generateTOTP(RFC_KEY, bytes(step), 6, "HmacMD5").length());
    }

    @Test
    public void tokensStartAtTheCurrentStepAndGoBack() {
        // An interval of a billion seconds keeps the step fixed for the whole test, so tokens and
        // the expected codes cannot fall on two sides of a step boundary.
        Config.INTERVAL = 1000000000;
        // The same step rule as the code under test: milliseconds to seconds, then whole
        // intervals.
        long step = System.currentTimeMillis() / 1000 / Config.INTERVAL;
        String[] tokens = TOTP.tokens(RFC_KEY, 3);
        assertEquals(TOTP.token(RFC_KEY), tokens[0]);
        assertEquals(TOTP.generateTOTP(RFC_KEY, BigInteger.valueOf(step - 1).toByteArray(), 6, "HmacSHA1"), tokens[1]);
        assertEquals(TOTP.generateTOTP(RFC_KEY, BigInteger.valueOf(step - 2).toByteArray(), 6, "HmacSHA1"), tokens[2]);
        // Without a count, tokens returns Config.TOKENS codes, 2 after restore.
        assertEquals(Config.TOKENS, TOTP.tokens(RFC_KEY).length);
    }

    @Test
    public void configReadsItsFileAndAKnownAlgorithmFixesTheKeyLength() throws Exception {
        File ini = File.createTempFile("totp", ".ini");
        ini.deleteOnExit();
        // The test expects the space after INTERVAL= to be trimmed, KEYLENGTH=99 to give way to
        // the 32 that HmacSHA256 fixes, and Config.TOKENS to take TOKENRANGE's 5 rather than the
        // TOKENS line's 7.
        Files.write(ini.toPath(), "INTERVAL= 30\nCRYPTO=HmacSHA256\nKEYLENGTH=99\nDIGITS=8\nTOKENRANGE=5\nTOKENS=7\n".getBytes());
        new Config(ini.getPath());
        assertEquals(30, Config.INTERVAL);
        assertEquals("HmacSHA256", Config.CRYPTO);
        assertEquals(32, Config.KEYLENGTH);
        assertEquals(8, Config.DIGITS);
        assertEquals(5, Config.TOKENS);

        Files.write(ini.toPath(), "CRYPTO=HmacMD5\n".getBytes());
        new Config(ini.getPath());
        assertEquals(16, Config.KEYLENGTH);
        // A file without INTERVAL is expected to give 60, not the 30 read by the previous Config.
        assertEquals(60, Config.INTERVAL);
        Files.write(ini.toPath(), "CRYPTO=HmacOther\nKEYLENGTH=24\n".getBytes());
        new Config(ini.getPath());
        // An algorithm with no fixed length keeps the file's KEYLENGTH of 24.
        assertEquals(24, Config.KEYLENGTH);

        new Config(ini.getPath() + ".missing");
        // A file that does not exist leaves the values read before unchanged.
        assertEquals(24, Config.KEYLENGTH);
    }

    @Test
    public void mergeKeyAddsAndKeepsTheLowBytes() {
        // mergeKey adds the two arrays as big-endian numbers and keeps the last length bytes:
        // 0xFFFF + 0x0001 = 0x10000, whose low two bytes are 00 00, so the carry out is dropped.
        assertArrayEquals(bytes(0x00, 0x00), Tools.mergeKey(bytes(0xFF, 0xFF), bytes(0x00, 0x01), 2));
        // A shorter operand lines up at the low end: 0x00FF + 0x01 = 0x0100.
        assertArrayEquals(bytes(0x01, 0x00), Tools.mergeKey(bytes(0x00, 0xFF), bytes(0x01), 2));
        // A short result is padded with leading zeros up to length, and a long one is cut: 0x1233
        // + 0x01 = 0x1234 keeps only 0x34.
        assertArrayEquals(bytes(0x00, 0x00, 0x05), Tools.mergeKey(bytes(0x02), bytes(0x03), 3));
        assertArrayEquals(bytes(0x34), Tools.mergeKey(bytes(0x12, 0x33), bytes(0x01), 1));
    }

    @Test
    public void hexAndBase32Helpers() {
        assertArrayEquals(bytes(0x00, 0xAB, 0x01), Tools.hexStr2Bytes("00AB01"));
        assertArrayEquals(new byte[0], Tools.hexStr2Bytes(""));
        // readableBASE32 breaks the text into groups of four joined by '-', with a shorter last
        // group and no trailing dash.
        assertEquals("ABCD-EFGH-IJ", Tools.readableBASE32("ABCDEFGHIJ"));
        assertEquals("ABCD-EFGH", Tools.readableBASE32("ABCDEFGH"));
        assertEquals("ABCD", Tools.readableBASE32("ABCD"));
        // Text of four characters or fewer, even blanks, comes back unchanged, and null stays
        // null.
        assertEquals("  ", Tools.readableBASE32("  "));
        assertNull(Tools.readableBASE32(null));
    }

    @Test
    public void byte2JavaReadsBigEndianSignedAndUnsigned() {
        byte[] data = bytes(0x7F, 0xFF, 0xFF, 0x80, 0x00, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05);
        // Bytes are read big-endian from the offset: FF FF at offset 1 is -1 as a short and 65535
        // unsigned.
        assertEquals(-1, Byte2Java.byte2Short(data, 1));
        assertEquals(65535, Byte2Java.byte2UShort(data, 1));
        assertEquals(0x7FFF, Byte2Java.byte2Short(data, 0));
        // The four bytes from offset 1, FF FF 80 00, give 0xFFFF8000 as an int; the eight from
        // offset 3 give a long with its sign bit set.
        assertEquals(0xFFFF8000, Byte2Java.byte2Int(data, 1));
        assertEquals(0x8000000102030405L, Byte2Java.byte2Long(data, 3));
    }
}
