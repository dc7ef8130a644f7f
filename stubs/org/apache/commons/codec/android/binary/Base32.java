/*
 * Stand-in for the app's org.apache.commons.codec.android.binary.Base32, a package that no
 * registry serves: commons-codec's Base32 under the name that TokenStore calls.
 */
package org.apache.commons.codec.android.binary;

public class Base32 extends org.apache.commons.codec.binary.Base32 {
}
