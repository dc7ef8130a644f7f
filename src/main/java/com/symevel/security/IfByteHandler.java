package com.symevel.security;

import java.util.LinkedList;
import java.util.TreeMap;
import java.util.Vector;

public interface IfByteHandler {
	void reply(int reply, String cltcode, int keyid, int user, Object source);
	void replylist(int reply, String cltcode, int user, TreeMap<Integer, String[]> keyset, LinkedList<Integer> orderedKeySet, Object source);
	void replySync(int opcode, Vector<KeySync> keySyncList);
	void timeout();
	void disconnect();
}
