/*
 * Serializable record of one key's sync state: its cltcode, keyid and an AVAILABLE or INVALID
 * flag.
 */
package com.symevel.security;

import java.io.Serializable;

public class KeySync implements Serializable, Cloneable {
	public static final char AVAILABLE	= 'A';
	public static final char INVALID	= 'I';

	public String cltcode	= "";
	public int keyid		= 0;
	public char available	= AVAILABLE;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
