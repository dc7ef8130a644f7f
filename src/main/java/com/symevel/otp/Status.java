/*
 * Single-character status codes; each value is distinct, and NIL uses '-' rather than a letter.
 */
package com.symevel.otp;

public class Status {
    
    public static final char   INVALID        = 'I';
    public static final char   REGISTERED     = 'R';
    public static final char   AVAILABLE      = 'A';
    public static final char   DISABLE        = 'X';
    public static final char   WARNING        = 'W';
    public static final char   NIL            = '-';
    
}
