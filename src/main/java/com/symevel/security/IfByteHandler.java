/*
 * Callbacks through which a byte-channel client reports results: per-key replies, a key list with
 * its order, sync lists, timeouts and disconnects.
 */
package com.symevel.security;

import java.util.LinkedList;
import java.util.TreeMap;
import java.util.Vector;

public interface IfByteHandler {
	void reply(int msgid, String loginId, int keyid, int reply, Object data);
	void replylist(int msgid, String loginId, int reply, TreeMap<Integer, String[]> keymap, LinkedList<Integer> sortkey, Object message);
	void replySync(int msgid, Vector<KeySync> synclist);
	void timeout();
	void disconnect();
}
