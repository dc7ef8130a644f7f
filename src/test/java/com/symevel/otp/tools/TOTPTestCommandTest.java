/*
 * Runs TOTPTest.main with standard output captured and checks what it prints. Five arguments give
 * the code for one key, time, digit count, algorithm and interval. Other argument lists give a
 * number of simulated runs driven by a config file.
 */
package com.symevel.otp.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** The command-line program com.symevel.otp.tools.TOTPTest, run through its main. */
public class TOTPTestCommandTest {

    private final PrintStream console = System.out;

    @After
    public void restore() {
        // Also needed when main throws inside run and skips its own reset; the Config fields are
        // static and were changed by the ini file.
        System.setOut(console);
        Config.INTERVAL = 60;
        Config.CRYPTO = "HmacSHA1";
        Config.KEYLENGTH = 20;
        Config.DIGITS = 6;
        Config.TOKENS = 2;
    }

    private String run(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes every println reach the buffer before toString reads it.
        System.setOut(new PrintStream(out, true));
        TOTPTest.main(args);
        System.setOut(console);
        return out.toString();
    }

    @Test
    public void fiveArgumentsPrintTheCodeOfThatTime() {
        // RFC 6238, appendix B: the key "12345678901234567890", 59 s and 1111111109 s
        String printed = run("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", "1970-01-01 00:00:59.000 +0000", "8", "HmacSHA1", "30");
        assertTrue(printed, printed.contains("TOTP : 94287082"));
        assertTrue(printed, printed.contains("KEY IN HEX : \"3132333435363738393031323334353637383930\""));
        // At 1111111109 s with a 30 s interval the step is 37037036, the step whose code has a
        // leading zero.
        printed = run("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", "2005-03-18 01:58:29.000 +0000", "8", "HmacSHA1", "30");
        assertTrue(printed, printed.contains("TOTP : 07081804"));
    }

    @Test
    public void otherwiseItSimulatesRunsWithTheConfigFile() throws Exception {
        File ini = File.createTempFile("totp", ".ini");
        ini.deleteOnExit();
        Files.write(ini.toPath(), "INTERVAL=30\nCRYPTO=HmacSHA256\nDIGITS=8\n".getBytes());
        String printed = run("3", ini.getPath(), "config");
        // Splitting on SIMULATE and subtracting one counts its occurrences; the first argument 3
        // asks for three runs.
        assertEquals(3, printed.split("SIMULATE").length - 1);
        assertTrue(printed, printed.contains("CRYPTO : HmacSHA256"));
        // (?s) lets .* span lines, so this finds an eight-digit code ending a line anywhere in the
        // output, following DIGITS=8.
        assertTrue(printed, printed.matches("(?s).*TOTP : \\d{8}\n.*"));

        printed = run("two", ini.getPath());
        // A first argument that is not a number gives one run.
        assertEquals(1, printed.split("SIMULATE").length - 1);
    }
}
