/*
 * Integer result codes: zero means success and every failure is negative. Failures are grouped by
 * range, with register failures in the minus one hundreds.
 */
package com.symevel.otp;

public class REPLY {
    
    public static final int SUCCEED             = 0;
    public static final int UNMATCH             = -1;
    public static final int ACC_INVALID         = -3;
    public static final int ACC_UNAVAILABLE     = -4;
    public static final int KEY_INVALID         = -5;
    public static final int KEY_UNAVAILABLE     = -6;
    public static final int CONSECUTIVE_UNMATCH = -10000;
    
    // Register
    public static final int REG_KEY_EXIST       = -102;
    public static final int REG_SMS_FAIL        = -103;
    public static final int REG_MAX_KEY         = -104;
    public static final int REG_SMS_ACC_ERROR   = -105;
    
    /**
     * A second register group starts at -151, and -153 is not assigned here.
     */
    public static final int REG_KEY_COMPLETE    = -151;
    public static final int REG_TOKEN_FAIL      = -152;
    public static final int REG_TOKEN_REJECT    = -154;
    
    public static final int SERVER_ERROR        = -9998;
    public static final int UNKNOWN_ERROR       = -9999;
    
    /**
     * Listed last but numbered -101, right beside the register codes that start at -102.
     */
    public static final int LOGINPWD_FAIL       = -101;
    
}
