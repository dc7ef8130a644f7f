/*
 * Holds one one-time code with the time window in which it is valid, as a node in a singly linked
 * chain of consecutive windows; getCurrentCode walks the chain to find the code for the current
 * time.
 */
package com.symevel.security;

public class OTPCode {
    public String       cltcode   = null;
    public String       otpcode   = null;
    public long         mStart    = 0L; 
    /**
     * The window is half-open, with mStart inclusive and mUntil exclusive, both in epoch
     * milliseconds.
     */
    public long         mUntil    = 0L;
    public OTPCode      mNext     = null;

    public OTPCode(String cltcode, String otpcode, long start, long until) {
        this.cltcode    = cltcode;
        this.otpcode    = otpcode;
        mStart          = start;
        mUntil          = until;
    }

    /**
     * Appends after last and copies its cltcode; any node already after last is replaced.
     */
    public OTPCode(OTPCode last, String otpcode, long start, long until) {
        this(last.cltcode, otpcode, start, until);
        last.mNext = this;
    }
    
    /**
     * Prepends before next and copies its cltcode.
     */
    public OTPCode(String otpcode, long start, long until, OTPCode next) {
        this(next.cltcode, otpcode, start, until);
        mNext = next;
    }
    
    public String getCurrentCode() {
        OTPCode active = getActive(System.currentTimeMillis());
        if(active == null)
            return null;
        else
            return active.otpcode;
    }

    // search the chain for the code whose time window contains now

    private OTPCode getActive(long now) {
        // With windows 90000 to 120000 and 120000 to 150000, now at 125000 skips the head and
        // returns the second node; a time past the last window returns null.
        if(now >= mStart && now < mUntil)
            return this;
        else if(mNext == null)
            return null;
        else
            return mNext.getActive(now);
    }
    
    private OTPCode getLast() {
        if(mNext == null)
            return this;
        else
            return mNext.getLast();
    }
    
}
