/*
 * Stand-in for the app's org.apache.commons.codec.android.binary.Hex, a package that no registry
 * serves: commons-codec's Hex under the name that TokenStore and MainActivity call.
 */
package org.apache.commons.codec.android.binary;

public class Hex extends org.apache.commons.codec.binary.Hex {
}
