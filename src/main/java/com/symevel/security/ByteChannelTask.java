/*
 * Runs one request and response exchange with the server as an AsyncTask that also implements the
 * reply callbacks. Each constructor fixes the message id and prebuilds the request: a 2-byte
 * big-endian body length, then a body that begins with the message id. onPreExecute sets reply to
 * RUNNING. doInBackground opens the socket, starts a ByteChannelHandler on its streams and sends
 * the request, and the handler's callbacks fill the public result fields. timeout() and
 * disconnect() change reply only while it is still RUNNING, so a reply already stored is kept;
 * onPostExecute and cancel() call close().
 */
package com.symevel.security;

import android.os.AsyncTask;
import android.util.Log;

import com.symevel.otp.MsgId;
import com.symevel.otp.REPLY;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.Vector;

public class ByteChannelTask  extends AsyncTask<Void,Void,Void> implements IfByteHandler{
	
	protected BufferedInputStream bis;
	protected BufferedOutputStream bos;
	protected Socket socket;
	private ByteChannelHandler handler;

	/**
	 * volatile so a code written on the handler thread is seen by the threads reading it. It stays
	 * DISCONNECT until onPreExecute sets RUNNING.
	 */
	public volatile int reply = SystemVariable.REPLY.DISCONNECT;
	public int keyid = 0;
	public String smsmobile = null;
	public byte[] secretkey = null;
	public String remark = null;
	/**
	 * Replaced as a whole by replylist, together with sortkey.
	 */
	public TreeMap<Integer, String[]> keymap = new TreeMap<Integer, String[]>();
	public LinkedList<Integer> sortkey = new LinkedList<Integer>();
	/**
	 * Stays null until replySync stores the decoded entries.
	 */
	public Vector<KeySync> synclist = null;
	protected byte[] request;
	private int msgid;
	private String loginId;
	
	/**
	 * Only KEYSYNC builds a request here; any other id leaves request null, which doInBackground
	 * reports as SERVER_ERROR. loginId stays null on this path.
	 */
	public ByteChannelTask(int msgid){
		this.msgid = msgid;
		if(msgid==MsgId.KEYSYNC){
			request = keysync();
		}
	}
	
	public ByteChannelTask(String loginId, String otp, int keyid){
		this.msgid = MsgId.OTPCHECK;
		this.loginId = loginId;
		this.keyid = keyid;
		request = otpcheck(otp);
	}
	
	public ByteChannelTask(String loginId, byte[] device, int keyid, String smskey){
		this.msgid = MsgId.GETKEY;
		this.loginId = loginId;
		this.keyid = keyid;
		request = getkey(device, smskey);
	}
	
	public ByteChannelTask(String loginId, byte[] pass, String otp){
		this.msgid = MsgId.KEYLIST;
		this.loginId = loginId;
		request = keylist(pass, otp);
	}
	
	public ByteChannelTask(String loginId, byte[] pass, byte[] device, boolean override, int keyid, String name){
		this.msgid = MsgId.REGISTER;
		this.loginId = loginId;
		this.keyid = keyid;
		request = register(pass, device, override, name);
	}
	
	public ByteChannelTask(String loginId, byte[] pass, String otp, int keyid){
		this.msgid = MsgId.DISABLE;
		this.loginId = loginId;
		this.keyid = keyid;
		request = disable(pass, otp);
	}
	
	/**
	 * For each token marked available, writes the code length, the code and the keyid, and counts
	 * it; returns null when no token is available. The entries must fit the 1000-byte buffer.
	 * Example: one token with a 3-byte code gives size 7, a 13-byte request and a length header of
	 * 11 that covers id, count and entry.
	 */
	private byte[] keysync(){
		ArrayList<Token> tks = TokenStore.getTokens();
		ByteBuffer buffer = ByteBuffer.allocate(1000);
		int count = 0;
		int size = 0;
		for(Token tk : tks){
			if(tk.available){
				count++;
				byte[] code = tk.cltcode.getBytes();
				buffer.putShort((short)code.length);
				size+=2;
				buffer.put(code);
				size+=code.length;
				buffer.putShort((short)tk.keyid);
				size+=2;	
			}
		}
		if(count==0) return null;
		byte[] databyte = buffer.array();
		// header: 2-byte length, 2-byte message id, 2-byte token count
		byte[] requestBytes = new byte[size+6];
		System.arraycopy(databyte, 0, requestBytes, 6, size);
		int datasize = size+4;
		requestBytes[1] = (byte)(datasize & 0xFF);
		requestBytes[0] = (byte)(datasize >> 8 & 0xFF);
		// Byte 2 stays 0, so only the low byte of the message id is written.
		requestBytes[3] = MsgId.KEYSYNC;
		requestBytes[5] = (byte)(count & 0xFF);
		requestBytes[4] = (byte)(count >> 8 & 0xFF);
		return requestBytes;
		
	}
	
	
	
	/**
	 * Body: message id, then loginId, pass, device and UTF-8 model, each with a 2-byte length,
	 * then a zero flag byte. A non-empty name adds a zero 2-byte field and the length-prefixed
	 * UTF-8 name. datasize counts exactly what was put, so only those bytes are copied behind the
	 * header.
	 */
	private byte[] register(byte[] pass, byte[] device, boolean override, String name){
		ByteBuffer buffer = ByteBuffer.allocate(1000);
		int datasize = 0;
		buffer.putShort((short) msgid);
		byte[] loginByte = loginId.getBytes();
		buffer.putShort((short) loginByte.length);
		buffer.put(loginByte);
		datasize += 2 + 2 + loginByte.length;
		buffer.putShort((short) pass.length);
		buffer.put(pass);
		datasize += 2 + pass.length;
		buffer.putShort((short) device.length);
		buffer.put(device);
		datasize += 2 + device.length;
		byte[] modelByte;
				
		try {
			modelByte = SystemVariable.MODEL.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.d("ByteChannelTask", Log.getStackTraceString(e));
			modelByte = SystemVariable.MODEL.getBytes();
		}
		buffer.putShort((short) modelByte.length);
		buffer.put(modelByte);
		datasize += 2 + modelByte.length;
		byte flag = 0;
		buffer.put(flag);
		datasize += 1;
		if (name != null && name.length() > 0) {
			buffer.putShort((short) 0);
			datasize += 2;
			byte[] nameByte;
			try {
				nameByte = name.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				Log.d("ByteChannelTask", Log.getStackTraceString(e));
				nameByte = name.getBytes();
			}
			buffer.putShort((short) nameByte.length);
			buffer.put(nameByte);
			datasize += 2 + nameByte.length;
			
		}
		byte[] byteBuffer = buffer.array();
		byte[] requestBytes = new byte[datasize + 2];
		System.arraycopy(byteBuffer, 0, requestBytes, 2, datasize);
		requestBytes[1] = (byte) (datasize & 0xFF);
		requestBytes[0] = (byte) (datasize >> 8 & 0xFF);
		return requestBytes;
	}
	
	/**
	 * Example: loginId "ab", a six-digit otp and keyid 3 give datasize 2+2+2+2+6+2 = 16, so the
	 * request is 18 bytes and its header bytes are 0 and 16.
	 */
	private byte[] otpcheck(String otp){
		ByteBuffer buffer = ByteBuffer.allocate(1000);
		int datasize = 0;
		buffer.putShort((short) msgid);
		byte[] loginByte = loginId.getBytes();
		buffer.putShort((short) loginByte.length);
		buffer.put(loginByte);
		datasize += 2 + 2 + loginByte.length;
		byte[] otpByte = otp.getBytes();
		buffer.putShort((short) otpByte.length);
		buffer.put(otpByte);
		datasize += 2 + otpByte.length;
		// A negative keyid leaves the field out, making the body two bytes shorter.
		if(keyid>=0){
			buffer.putShort((short)keyid);	
			datasize += 2;
		}
		byte[] byteBuffer = buffer.array();
		byte[] requestBytes = new byte[datasize + 2];
		System.arraycopy(byteBuffer, 0, requestBytes, 2, datasize);
		requestBytes[1] = (byte) (datasize & 0xFF);
		requestBytes[0] = (byte) (datasize >> 8 & 0xFF);
		return requestBytes;
	}
	
	/**
	 * Body: message id, loginId, keyid, then device and smskey, each with a 2-byte length; loginId
	 * and smskey use the platform default charset.
	 */
	private byte[] getkey(byte[] device, String smskey){
		ByteBuffer buffer = ByteBuffer.allocate(1000);
		int datasize = 0;
		buffer.putShort((short) msgid);
		byte[] loginByte = loginId.getBytes();
		buffer.putShort((short) loginByte.length);
		buffer.put(loginByte);
		datasize += 2 + 2 + loginByte.length;
		buffer.putShort((short)keyid);
		datasize += 2;
		buffer.putShort((short) device.length);
		buffer.put(device);
		datasize += 2 + device.length;
		byte[] smskeyByte = smskey.getBytes();
		buffer.putShort((short) smskeyByte.length);
		buffer.put(smskeyByte);
		datasize += 2 + smskeyByte.length;
		
		byte[] byteBuffer = buffer.array();
		byte[] requestBytes = new byte[datasize + 2];
		System.arraycopy(byteBuffer, 0, requestBytes, 2, datasize);
		requestBytes[1] = (byte) (datasize & 0xFF);
		requestBytes[0] = (byte) (datasize >> 8 & 0xFF);
		return requestBytes;
	}
	
	/**
	 * Same layout as keylist plus a trailing keyid, which, unlike in otpcheck, is written even
	 * when negative.
	 */
	public byte[] disable(byte[] pass, String otp){
		ByteBuffer buffer = ByteBuffer.allocate(1000);
		int datasize = 0;
		buffer.putShort((short) msgid);
		byte[] loginByte = loginId.getBytes();
		buffer.putShort((short) loginByte.length);
		buffer.put(loginByte);
		datasize += 2 + 2 + loginByte.length;
		buffer.putShort((short) pass.length);
		buffer.put(pass);
		datasize += 2 + pass.length;
		byte[] otpByte = otp.getBytes();
		buffer.putShort((short) otpByte.length);
		buffer.put(otpByte);
		datasize += 2 + otpByte.length;
		buffer.putShort((short)keyid);
		datasize += 2;
		byte[] byteBuffer = buffer.array();
		byte[] requestBytes = new byte[datasize + 2];
		System.arraycopy(byteBuffer, 0, requestBytes, 2, datasize);
		requestBytes[1] = (byte) (datasize & 0xFF);
		requestBytes[0] = (byte) (datasize >> 8 & 0xFF);
		return requestBytes;
	}
	
	/**
	 * Body: message id, then loginId, pass and otp, each preceded by its 2-byte length.
	 */
	public byte[] keylist(byte[] pass, String otp){
		ByteBuffer buffer = ByteBuffer.allocate(1000);
		int datasize = 0;
		buffer.putShort((short) msgid);
		byte[] loginByte = loginId.getBytes();
		buffer.putShort((short) loginByte.length);
		buffer.put(loginByte);
		datasize += 2 + 2 + loginByte.length;
		buffer.putShort((short) pass.length);
		buffer.put(pass);
		datasize += 2 + pass.length;
		byte[] otpByte = otp.getBytes();
		buffer.putShort((short) otpByte.length);
		buffer.put(otpByte);
		datasize += 2 + otpByte.length;
		byte[] byteBuffer = buffer.array();
		byte[] requestBytes = new byte[datasize + 2];
		System.arraycopy(byteBuffer, 0, requestBytes, 2, datasize);
		// The header is big-endian, high byte first: datasize 300 gives bytes 1 and 44.
		requestBytes[1] = (byte) (datasize & 0xFF);
		requestBytes[0] = (byte) (datasize >> 8 & 0xFF);
		return requestBytes;
	}
	
	/**
	 * Rejects a null or too-short request with SERVER_ERROR, as doInBackground does.
	 */
	private void start(byte[] request){
		if(request==null || request.length<2){
			reply = REPLY.SERVER_ERROR;
		} else {
			try {		
		        new Socket(SystemVariable.IP, SystemVariable.PORT);
				handler = new ByteChannelHandler(bis, bos, this);
				handler.start();
				handler.send(request);
			} catch (Exception e) {
				Log.e("ByteChannelTask",  Log.getStackTraceString(e));
				reply = SystemVariable.REPLY.DISCONNECT;
				close();
			}
		}	
	}

	/**
	 * Accepts a reply only when its command equals this task's msgid and its loginId matches
	 * ignoring case; other replies are ignored. data is cast by command: String for REGISTER,
	 * byte[] for GETKEY, and a String, possibly null, for any other command.
	 */
	public void reply(int reqid, String reference, int keyid, int reply, Object data){
		if(reqid==msgid && loginId.equalsIgnoreCase(reference)){
			this.keyid = keyid;
			this.reply = reply;			
			switch(reqid){
			case MsgId.REGISTER:
				smsmobile = (String)data;
				break;
			case MsgId.GETKEY:
				secretkey = (byte[])data;
				break;
			default:
				this.remark = (String)data;
			}
		}
	}
	
	/**
	 * Uses the same filter as reply(), then replaces keymap and sortkey with the decoded ones.
	 */
	public void replylist(int reqid, String reference, int reply, TreeMap<Integer, String[]> map, LinkedList<Integer> sortkey, Object message){
		if(reqid==msgid && loginId.equalsIgnoreCase(reference)){
			this.reply = reply;			
			this.keymap = map;
			this.sortkey = sortkey;
			this.remark = (String)message;
		}
	}
	
	/**
	 * Checks only the command, not loginId, and records SUCCEED because the sync layout carries no
	 * reply code.
	 */
	public void replySync(int reqid, Vector<KeySync> vector){
		if(reqid!=msgid) return;
		this.reply = REPLY.SUCCEED;
		this.synclist = vector;
	}
	
	/**
	 * A code that has already arrived stays in place, so a timeout after a successful reply does
	 * not overwrite it.
	 */
	public void timeout(){
		if(reply==SystemVariable.REPLY.RUNNING){
			this.reply = SystemVariable.REPLY.TIMEOUT;
		}
	}
	
	public void disconnect(){
		if(reply==SystemVariable.REPLY.RUNNING){
			this.reply = SystemVariable.REPLY.DISCONNECT;
		}
	}
	
	/**
	 * Stops the handler's loop first, then closes the input stream, output stream and socket, each
	 * only if set. An IOException from any close is swallowed, and the closes after it are
	 * skipped.
	 */
	public void close(){
		if (handler != null) {			
			handler.close();
		}
		try {
			if (bis != null) {
				bis.close();
			}
			if (bos != null) {
				bos.close();
			}
			if (socket != null) {
				socket.close();
			}
			Log.d("ByteChannelTask", "socket closed");
		} catch (IOException e) {
		}
	}
	
	/**
	 * CANCEL is set before closing, so a later timeout or disconnect, which replace only RUNNING,
	 * keep it.
	 */
	public void cancel(){
		reply = SystemVariable.REPLY.CANCEL;
		close();
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d("ByteChannelTask", "doInBackgroud");
		if(request==null || request.length<2){
			reply = REPLY.SERVER_ERROR;
		} else {
			try {
				Socket socket = new Socket(SystemVariable.IP, SystemVariable.PORT);
				bis =  new BufferedInputStream(socket.getInputStream());
				bos = new BufferedOutputStream(socket.getOutputStream());
				handler = new ByteChannelHandler(bis, bos, this);
				handler.start();
				handler.send(this.request);
			} catch (Exception e) {
				Log.e("ByteChannelTask",  Log.getStackTraceString(e));
				reply = SystemVariable.REPLY.DISCONNECT;
				close();
			}
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d("ByteChannelTask", "onPreExecute");
		// Set before doInBackground runs, so the handler's timeout and disconnect notices find
		// RUNNING and can replace it.
		reply = SystemVariable.REPLY.RUNNING;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Log.d("ByteChannelTask", "onPostExecute");
		close();
	}
	
	
	
}
