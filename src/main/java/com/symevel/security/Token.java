/*
 * Stores one account's key material and generates time-based one-time codes from it. generateOTP
 * merges secret and uuid into a key and returns an OTPCode chain holding the code for the current
 * time window and the code for the window after it.
 */
package com.symevel.security;

import android.util.Log;

import com.symevel.otp.tools.Config;
import com.symevel.otp.tools.TOTP;
import com.symevel.otp.tools.Tools;

import java.io.Serializable;
import java.math.BigInteger;

public class Token implements Serializable, Cloneable{
    public String cltcode   = "";
    public byte[] secret    = null;
    public int    keyid     = 0;
    public String name      = null;
    public boolean available= true;
    public byte[] uuid      = null;
    
    @Override
    public Object clone() {
        Object obj = null;
        try {
            obj = super.clone();
        } catch (CloneNotSupportedException e) {
            Log.e("Token clone", Log.getStackTraceString(e));
        }
        return obj;
    }

    public OTPCode generateOTP() {      
        long now = System.currentTimeMillis();
        int interval = Config.INTERVAL;
        // Counts whole intervals since the epoch; with an interval of 30 seconds and now at 95000
        // ms, timecount is 3.
        long timecount = now / 1000 / interval;
        byte[] key = Tools.mergeKey(secret, uuid, Config.KEYLENGTH);
        
        Log.d("Token clock", "cltcode " + cltcode + " " + String.valueOf(timecount));

        // In that example the head covers 90000 to 120000 ms; toByteArray gives the counter as its
        // shortest big-endian form, a single byte for 3.
        OTPCode otp = new OTPCode(
                        cltcode,
                        TOTP.token(key, BigInteger.valueOf(timecount).toByteArray()),
                        (timecount * interval) * 1000,
                        (timecount + 1) * interval * 1000);
        // The constructor links this node as the head's mNext, so it needs no variable; it covers
        // the next window, 120000 to 150000 ms.
        new OTPCode(
                        otp,
                        TOTP.token(key, BigInteger.valueOf(timecount+1).toByteArray()),
                        (timecount + 1) * interval * 1000,
                        (timecount + 2) * interval * 1000);

        return otp;
    }

}
