/*
 * Holds TOTP settings in static fields, so every Config instance and the TOTP code read one shared
 * set of values. setup loads them from a properties file. readExternal and writeExternal move the
 * same five values in one fixed order that both must keep.
 */
package com.symevel.otp.tools;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Properties;

public class Config implements Serializable, Cloneable, Externalizable {
    
    public static int    INTERVAL  = 60;
    public static String CRYPTO    = "HmacSHA1";
    public static int    KEYLENGTH = 20;
    public static int    DIGITS    = 6;
    public static int    TOKENS    = 2;
    
    public Config(final String config) {
    
        setup(config);
    }
    
    /**
     * Loads nothing; the fields keep whatever values they already hold.
     */
    public Config() {
    
    }
    
    public void setup() {
    
        // The bare file name resolves against the working directory.
        setup("totp.ini");
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
    
        return super.clone();
    }
    
    @Override
    public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException {
    
        // Assigns the static fields, so reading one object changes the settings for the whole
        // process.
        INTERVAL = input.readInt();
        CRYPTO = input.readUTF();
        KEYLENGTH = input.readInt();
        DIGITS = input.readInt();
        TOKENS = input.readInt();
    }
    
    @Override
    public void writeExternal(final ObjectOutput output) throws IOException {
    
        output.writeInt(INTERVAL);
        output.writeUTF(CRYPTO);
        output.writeInt(KEYLENGTH);
        output.writeInt(DIGITS);
        output.writeInt(TOKENS);
    }
    
    public void setup(final String config) {
    
        System.out.println("LOAD TOTP CONFIG FROM " + config);
        try {
            final File props = new File(config);
            // An unreadable or missing file leaves every field unchanged.
            if (props.canRead()) {
                final Properties prop = new Properties();
                try (final FileInputStream fis = new FileInputStream(props)) {
                    prop.load(fis);
                }
                INTERVAL = Integer.parseInt(prop.getProperty("INTERVAL", "60").trim());
                
                CRYPTO = prop.getProperty("CRYPTO", "HmacSHA1").trim();
                
                // The four named algorithms fix the key length to their digest size and ignore any
                // KEYLENGTH property; any other name takes KEYLENGTH, default 20.
                if (CRYPTO.equalsIgnoreCase("HmacMD5")) {
                    KEYLENGTH = 16;
                } else if (CRYPTO.equalsIgnoreCase("HmacSHA1")) {
                    KEYLENGTH = 20;
                } else if (CRYPTO.equalsIgnoreCase("HmacSHA256")) {
                    KEYLENGTH = 32;
                } else if (CRYPTO.equalsIgnoreCase("HmacSHA512")) {
                    KEYLENGTH = 64;
                } else {
                    KEYLENGTH = Integer.parseInt(prop.getProperty("KEYLENGTH", "20").trim());
                }
                DIGITS = Integer.parseInt(prop.getProperty("DIGITS", "6").trim());
                // The token count comes from the TOKENRANGE property.
                TOKENS = Integer.parseInt(prop.getProperty("TOKENRANGE", "2").trim());
                
            }
        } catch (final Exception e) {
            // A bad number stops loading midway: fields set before it keep their new values, and
            // later ones keep the old.
            e.printStackTrace();
        }
    }
}
