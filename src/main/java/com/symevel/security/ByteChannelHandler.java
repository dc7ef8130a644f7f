/*
 * Reads length-prefixed frames from a socket's buffered streams on its own thread, decodes each
 * frame into one of three reply layouts, and passes the decoded values to an IfByteHandler
 * callback. The constructor records the start time and marks the channel connected. run() then
 * polls for input until close() clears that flag, the response limit measured from construction
 * passes, or an IOException occurs; the last two exits call close() and then timeout() or
 * disconnect() on the handler. Outgoing requests go through send(), which writes each one on a
 * separate short-lived thread.
 */
package com.symevel.security;

import android.util.Log;

import com.symevel.otp.MsgId;
import com.symevel.otp.tools.Byte2Java;
import com.symevel.otp.tools.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.Vector;

public class ByteChannelHandler extends Thread{
	
	/**
	 * Receives every decoded reply and the timeout and disconnect notices; SendThread also reports
	 * write failures here.
	 */
	protected IfByteHandler handler;
	protected BufferedInputStream bis;
	protected BufferedOutputStream bos;
	/**
	 * Set once in the constructor and never reset, so the response limit counts from construction,
	 * not from the last frame received.
	 */
	protected long stime = 0;
	/**
	 * Millisecond timestamps for log lines only.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Formats the 8-byte time of each key-list entry.
	 */
	private SimpleDateFormat tdisplay = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Set by the constructor and cleared only by close(); run() keeps looping while it is true.
	 */
	protected boolean connected = false;
	
	public ByteChannelHandler(BufferedInputStream in, BufferedOutputStream out, IfByteHandler handler){
		this.handler = handler;
		this.bos = out;
		this.bis = in;
		connected = true;
		stime = System.currentTimeMillis();
		Log.d("ByteChannelHandler", "start counter : "+sdf.format(stime));
	}
	
	@Override
	public void run() {
		int count = 0;
		while(connected){
			// the whole exchange must finish within 5 seconds of construction
			if(System.currentTimeMillis()>stime+SystemVariable.RESPONSELIMIT){
				Log.d("socket timeout ", sdf.format(System.currentTimeMillis()));
				close();
				handler.timeout();
				break;
			}
			try {
				// available() lets the loop check the deadline between frames instead of blocking
				// in read; once a frame has begun, getBytes() blocks until the whole frame is in.
				count = bis.available();
				if(count>0){
					byte[] inbytes = getBytes();
					count = inbytes.length;
					Log.d("ByteChannel", "received bytes  size"+count);
					// A header of zero gives an empty array, which is read and dropped without any
					// callback.
					if(count>0){
						Log.d("ByteChannel", "received bytes "+debugBytes(inbytes));
						response(inbytes);
					}
				} else {
					try {
						// Sleeps between polls while no bytes are waiting.
						Thread.sleep(SystemVariable.THREADSLEEP);
					} catch (InterruptedException e) {
					
					}
				}
			} catch (IOException e) {
				// If close() has already cleared connected, the exception comes from the streams
				// being closed, so no disconnect is reported and the loop ends on its own
				// condition.
				if(connected){
					Log.d("ByteChannel", "socket disconnect");
					Log.d("ByteChannel", Log.getStackTraceString(e));
					close();
					handler.disconnect();
					break;
				}
			}
		}
	}
	
	/**
	 * Reads exactly one frame: the header, then as many bytes as the header names. read() is
	 * repeated because one call may return fewer bytes than asked; for a 16-byte body, reads of 10
	 * and 6 bytes fill it. End of stream in either part throws IOException, which run() treats as
	 * a disconnect.
	 */
	public byte[] getBytes() throws IOException{
		int j = 0;
		int count = 0;
		
		int idx = 0;
		// 2-byte length header followed by the message body
		byte[] inbytes = new byte[SystemVariable.HEADER_BYTE];
		count = inbytes.length;
		while(j<count){
			int i = bis.read(inbytes, j, count-j);
			if(i<0){
				throw new IOException("BufferedInputStream  IOException : End of Stream");
			}
			j+=i;
		}
		idx+=Byte2Java.byte2UShort(inbytes, 0);
		// An empty body returns a zero-length array, which run() skips.
		if(idx==0){
			return new byte[0];
		}
		inbytes = new byte[idx];
		count = idx;
		j = 0;
		while(j<count){
			int i = bis.read(inbytes, j, count-j);
			if(i<0){
				throw new IOException("BufferedInputStream  IOException : End of Stream");
			}
			j+=i;
		}
		Log.d("ByteChannel.getBytes", debugBytes(inbytes));
		return  inbytes;
	}
	
	/**
	 * Every body starts with a 2-byte command. KEYLIST and KEYSYNC have their own layouts. Any
	 * other command is read as command, length-prefixed loginId, keyid, reply code, then an
	 * optional length-prefixed payload.
	 */
	public void response(byte[] inbytes) throws IOException{
		try {
			int cmd = Byte2Java.byte2UShort(inbytes, 0);
			if(cmd==MsgId.KEYLIST){
				responseKeyList(inbytes);
			}else if(cmd==MsgId.KEYSYNC){
				responseKeySync(inbytes);
			} else {
				int idx = 2;
				int len = Byte2Java.byte2Short(inbytes, idx);
				idx+=2;
				String loginId = new String(inbytes, idx, len); 
				idx+=len;
				int keyid = Byte2Java.byte2UShort(inbytes, idx);
				idx+=2;
				int reply = Byte2Java.byte2Short(inbytes, idx);
				idx+=2;
				// The payload exists only if bytes remain after the reply code; without it the
				// handler gets null data. With it, the command picks the decoding, and a command
				// not named in the switch gets no callback.
				if(idx<inbytes.length){              
					len = Byte2Java.byte2UShort(inbytes, idx);
					idx+=2;
					switch(cmd){
					case MsgId.REGISTER:
						// Decoded with the platform default charset, unlike the UTF-8 used for
						// OTPCHECK and DISABLE.
						String smsmobile = new String(inbytes, idx, len);
						handler.reply(cmd, loginId, keyid, reply, smsmobile);
						break;
					case MsgId.OTPCHECK:
					case MsgId.DISABLE:
						String message = "";
						try {
							message = new String(inbytes, idx, len, "utf-8");
						} catch (UnsupportedEncodingException e) {
							Log.d("ByteChannel", Log.getStackTraceString(e));
							message = new String(inbytes, idx, len);
						}
						handler.reply(cmd, loginId, keyid, reply, message);
						break;
					case MsgId.GETKEY:
						// the secret key is passed on as raw bytes
						byte[] secret = new byte[len];
						System.arraycopy(inbytes, idx, secret, 0, len);
						handler.reply(cmd, loginId, keyid, reply, secret);
						break;
					}
					
				} else {
					handler.reply(cmd, loginId, keyid, reply, null);
				}
			}
		} catch(ArrayIndexOutOfBoundsException e){
			throw new IOException("BufferedInputStream  IOException : Broken bytes");
		}
	}
	

	/**
	 * Layout: command, 2-byte entry count, then per entry a length-prefixed code string, a 2-byte
	 * keyid and a 1-byte available flag. Entries reach replySync in arrival order; a count of zero
	 * gives an empty vector.
	 */
	public void responseKeySync(byte[] inbytes) throws IOException{
		try {
			Vector<KeySync> vector = new Vector<KeySync>();
			int cmd = Byte2Java.byte2UShort(inbytes, 0);
			int idx = 2;
			int size = Byte2Java.byte2Short(inbytes, idx);
			idx+=2;
			for(int i=0;i<size;i++){
				KeySync k = new KeySync();
				int len = Byte2Java.byte2Short(inbytes, idx);
				idx+=2;
				k.cltcode = new String(inbytes, idx, len);
				idx+=len;
				k.keyid = Byte2Java.byte2Short(inbytes, idx);
				idx+=2;
				k.available = (char)inbytes[idx];
				idx+=1;
				vector.add(k);
			}
			handler.replySync(cmd, vector);
		} catch(ArrayIndexOutOfBoundsException e){
			throw new IOException("BufferedInputStream  IOException : Broken bytes");
		}

	}
	
	/**
	 * Layout: command, length-prefixed loginId, reply code, entry count, then per entry a keyid,
	 * two UTF-8 strings each with a 2-byte length, an 8-byte time and a 1-byte status. An entry
	 * takes 15 bytes plus its two string lengths, e.g. 20 bytes for strings of 3 and 2 bytes. An
	 * optional length-prefixed UTF-8 message follows the entries.
	 */
	public void responseKeyList(byte[] inbytes) throws IOException{
		try {
			// map orders entries by keyid while sortkey keeps arrival order; a repeated keyid
			// replaces its map entry but appears twice in sortkey.
			TreeMap<Integer, String[]> map = new TreeMap<Integer, String[]>();
			LinkedList<Integer> sortkey = new LinkedList<Integer>();
			int cmd = Byte2Java.byte2UShort(inbytes, 0);
			int idx = 2;
			int len = Byte2Java.byte2Short(inbytes, idx);
			idx+=2;
			String loginId = new String(inbytes, idx, len); 
			idx+=len;
			int reply = Byte2Java.byte2Short(inbytes, idx);
			idx+=2;
			int count = Byte2Java.byte2Short(inbytes, idx);
			idx+=2;
			for(int i=0;i<count;i++){
				// Slots: keyid as text, first string, second string ("" when its length is 0),
				// formatted time, status character.
				String[] key = new String[5];
				int keyid = Byte2Java.byte2Short(inbytes, idx);
				key[0] = String.valueOf(keyid);
				idx+=2;
				len = Byte2Java.byte2UShort(inbytes, idx);
				idx+=2;
				try {
					key[1] = new String(inbytes, idx, len, "utf-8");
				} catch (UnsupportedEncodingException e) {
					Log.d("ByteChannel", Log.getStackTraceString(e));
					key[1] = new String(inbytes, idx, len);
				}
				idx+=len;
				len = Byte2Java.byte2UShort(inbytes, idx);
				idx+=2;
				if(len>0){
					try {
						key[2] = new String(inbytes, idx, len, "utf-8");
					} catch (UnsupportedEncodingException e) {
						Log.d("ByteChannel", Log.getStackTraceString(e));
						key[2] = new String(inbytes, idx, len);
					}
					idx+=len;
				} else {
					key[2] = "";
				}
				long time = Byte2Java.byte2Long(inbytes, idx);
				// SimpleDateFormat.format treats the Long as epoch milliseconds.
				key[3] = tdisplay.format(time);
				idx+=8;
				key[4] = String.valueOf((char)inbytes[idx]);
				map.put(keyid, key);
				sortkey.add(keyid);
				
				Log.d("Recieve Key List", "loginId "+loginId+", keyid"+keyid+", time "+key[3]+" "+String.valueOf(time));
				idx+=1;
			}
			if(idx<inbytes.length){
				len = Byte2Java.byte2UShort(inbytes, idx);
				idx+=2;
				String message = "";
				try {
					message = new String(inbytes, idx, len, "utf-8");
				} catch (UnsupportedEncodingException e) {
					Log.d("ByteChannel", Log.getStackTraceString(e));
					message = new String(inbytes, idx, len);
				}
				handler.replylist(cmd, loginId, reply, map, sortkey, message);
			} else {
				handler.replylist(cmd, loginId, reply, map, sortkey, null);
			}
		} catch(ArrayIndexOutOfBoundsException e){
			throw new IOException("BufferedInputStream  IOException : Broken bytes");
		}

	}
	
	/**
	 * Only clears the flag and leaves the streams open, so the read loop stops at its next check;
	 * a thread already blocked inside getBytes() stays there until data, end of stream or an error
	 * arrives.
	 */
	public void close(){
		connected = false;
		Log.d("ByteChannel", "connection closed");
	}
	
	/**
	 * Each call starts a new thread, so send() returns before the bytes are written; a write
	 * failure calls handler.disconnect() but leaves connected unchanged.
	 */
	public void send(byte[] request){
		new SendThread(request).start();
	}
	
	
	class SendThread extends Thread{
		private byte[] bytes;
		public SendThread(byte[] bytes){
			this.bytes = bytes;
		}
		
		@Override
		public void run() {
			try {
				bos.write(bytes, 0, bytes.length);
				bos.flush();
				Log.d("ByteChannel", "send bytes size : "+bytes.length);
				Log.d("ByteChannel", debugBytes(bytes));
			} catch (IOException e) {	
				Log.d("ByteChannel", "send byte exception  : "+e.getMessage());
				handler.disconnect();
			}			
		}
	}
	
	/**
	 * Null or empty input yields only the prefix text.
	 */
	protected String debugBytes(byte[] bytes){
		StringBuilder sb = new StringBuilder();
		sb.append("debug [byte ");
		if(bytes==null || bytes.length<=0)	{
			return sb.toString();
		} 
		sb.append(Tools.debugByte(bytes));
		return sb.toString();
	}

}
