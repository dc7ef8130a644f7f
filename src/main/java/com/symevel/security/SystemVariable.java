/*
 * Holds app-wide constants and a few mutable statics: the charset, digest name and header used for
 * password hashing, request codes, Intent extra keys, server and timing settings, and local reply
 * codes.
 */
package com.symevel.security;

public class SystemVariable {
    public final static String  ENCODING        = "utf-8";
    /**
     * Name passed to MessageDigest.getInstance in ListReqActivity.hashPasswd.
     */
    public final static String  HASH            = "SHA";
    /**
     * Copied ahead of the password bytes before hashing; in that copy, the last two of its seven
     * bytes are overwritten with the password length.
     */
    public final static byte[]  PWD_HDR         =  {
        (byte) 0xAC, (byte) 0xED, 0x00, 0x05, 't', 0x00, 0x00
    };
    
    /**
     * Request codes for startActivityForResult; ListReqActivity closes itself on any result for
     * ACTIVITY_LIST_REQ.
     */
    public final static int     ACTIVITY_LIST_REQ
                                                = 0x1;
    public final static int     ACTIVITY_LIST_DEL
                                                = 0x2;
    public final static int     ACTIVITY_OVERIDE
                                                = 0x3;
    public final static int     ACTIVITY_AUTH   = 0x4;
    public final static int     ACTIVITY_TOKEN_DEL
                                                = 0x5;

    /**
     * Keys for Intent extras passed between the activities.
     */
    public final static String  EXTRA_CLTCODE   = "cltcode";
    public final static String  EXTRA_NAME      = "name";
    public final static String  EXTRA_KEYID     = "keyid";
    public final static String  EXTRA_HPASSWD   = "hPasswd";
    public final static String  EXTRA_POSITION  = "position";
    public final static String  EXTRA_KEYLIST   = "keylist";
    public final static String  EXTRA_SORTKEY   = "sortkey"; 

    // the token server's address; the properties point it at another server, such as a stand-in
    public final static String  IP              = System.getProperty("token.server.ip", "token.vendor.example");
    public final static int     PORT            = Integer.getInteger("token.server.port", 9002);
    /**
     * Milliseconds each polling task sleeps between reply checks.
     */
    public final static int     THREADSLEEP     = 100;
    public final static int     HEADER_BYTE     = 2;
    public final static long    REPLYIDLE       = 3000L;
    public final static long    RESPONSELIMIT   = 5000L;
    
    /**
     * RUNNING marks a task still waiting, and the negative values are outcomes decided on the
     * device. These values share switch statements with com.symevel.otp.REPLY codes, so they must
     * stay distinct from them as case labels.
     */
    public final static class REPLY {
        public final static int  RUNNING        = 0x6f;
        public final static int  TIMEOUT        = -301;
        public final static int  DISCONNECT     = -302;
        public final static int  CANCEL         = -303;
    }
    
    /**
     * Filled in by MainActivity.onCreate and null until then.
     */
    public static String        ANDROID_ID      = null;
    public static byte[]        DEVICE          = null;
    public static String        MODEL           = "";

}
