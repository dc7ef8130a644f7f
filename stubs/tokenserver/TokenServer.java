/*
 * Stand-in for the token server and the SMS gateway behind it, for runs and tests on this
 * machine. It listens on loopback and answers the app's binary protocol as ByteChannelTask
 * writes requests and ByteChannelHandler reads replies: a 2-byte length, then the message.
 * Accounts come from a data file (stubs/accounts.txt); keys live in memory; an SMS is printed
 * and kept as the last message to that phone or address.
 */
package tokenserver;

import com.symevel.otp.MsgId;
import com.symevel.otp.REPLY;
import com.symevel.otp.Status;
import com.symevel.otp.tools.Config;
import com.symevel.otp.tools.TOTP;
import com.symevel.otp.tools.Tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TokenServer {

    private static class Key {
        String login;
        int keyid;
        byte[] device;
        String model;
        String name;
        long created = System.currentTimeMillis();
        char status = Status.REGISTERED;
        String code;
        byte[] secret;
    }

    /** login to { password, phone or e-mail } */
    private final Map<String, String[]> accounts = new HashMap<>();
    private final List<Key> keys = new ArrayList<>();
    private final Map<String, String> outbox = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextKeyid = 1;
    private ServerSocket server;

    public TokenServer(String accountFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(accountFile), StandardCharsets.UTF_8)) {
            String[] field = line.trim().split("\\s+");
            if (field.length == 3 && !field[0].startsWith("#"))
                accounts.put(field[0], new String[] { field[1], field[2] });
        }
    }

    public void start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon(this::accept);
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The last message that was "sent" to this phone number or e-mail address. */
    public String lastSms(String to) {
        return outbox.get(to);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "token-server");
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                daemon(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] request = new byte[in.readUnsignedShort()];
                in.readFully(request);
                byte[] reply = handle(ByteBuffer.wrap(request));
                out.write(ByteBuffer.allocate(reply.length + 2).putShort((short) reply.length).put(reply).array());
                out.flush();
            }
        } catch (IOException e) {
            // the app closed the connection, or sent a message that this server does not know
        }
    }

    private synchronized byte[] handle(ByteBuffer request) throws IOException {
        int msgid = request.getShort();
        switch (msgid) {
        case MsgId.REGISTER:
            return register(request);
        case MsgId.OTPCHECK:
            return otpcheck(request);
        case MsgId.DISABLE:
            return disable(request);
        case MsgId.GETKEY:
            return getkey(request);
        case MsgId.KEYLIST:
            return keylist(request);
        case MsgId.KEYSYNC:
            return keysync(request);
        default:
            throw new IOException("unknown message " + msgid);
        }
    }

    /** login, password hash, device, model, flag, then optionally 0 and the key's name */
    private byte[] register(ByteBuffer request) throws IOException {
        String login = text(request);
        String password = text(request);
        Key key = new Key();
        key.device = bytes(request);
        key.model = text(request);
        request.get();
        if (request.hasRemaining()) {
            request.getShort();
            key.name = text(request);
        }
        int result = account(login, password);
        if (result != REPLY.SUCCEED)
            return reply(MsgId.REGISTER, login, 0, result, null);
        key.login = login;
        key.keyid = nextKeyid++;
        key.code = String.format("%06d", random.nextInt(1000000));
        keys.add(key);
        String to = accounts.get(login)[1];
        outbox.put(to, key.code);
        System.out.println("SMS to " + to + ": the activation code of " + login + " is " + key.code);
        return reply(MsgId.REGISTER, login, key.keyid, REPLY.SUCCEED, to.getBytes(StandardCharsets.UTF_8));
    }

    /** login, keyid, device, activation code; answers the new secret */
    private byte[] getkey(ByteBuffer request) {
        String login = text(request);
        int keyid = request.getShort();
        byte[] device = bytes(request);
        String code = text(request);
        Key key = find(login, keyid);
        int result = key == null ? REPLY.KEY_INVALID
                : key.status == Status.AVAILABLE ? REPLY.REG_KEY_COMPLETE
                : key.status != Status.REGISTERED ? REPLY.KEY_UNAVAILABLE
                : !Arrays.equals(key.device, device) ? REPLY.REG_TOKEN_REJECT
                : !key.code.equals(code) ? REPLY.REG_TOKEN_FAIL : REPLY.SUCCEED;
        if (result != REPLY.SUCCEED)
            return reply(MsgId.GETKEY, login, keyid, result, null);
        key.secret = new byte[Config.KEYLENGTH];
        random.nextBytes(key.secret);
        key.status = Status.AVAILABLE;
        key.created = System.currentTimeMillis();
        return reply(MsgId.GETKEY, login, keyid, REPLY.SUCCEED, key.secret);
    }

    /** login, one-time code, optionally the keyid that made it */
    private byte[] otpcheck(ByteBuffer request) {
        String login = text(request);
        String otp = text(request);
        int keyid = request.hasRemaining() ? request.getShort() : -1;
        int result = !accounts.containsKey(login) ? REPLY.ACC_UNAVAILABLE
                : keyid >= 0 && find(login, keyid) == null ? REPLY.KEY_INVALID : code(login, keyid, otp);
        return reply(MsgId.OTPCHECK, login, Math.max(keyid, 0), result, null);
    }

    /** login, password hash, one-time code of any available key of the login, keyid to disable */
    private byte[] disable(ByteBuffer request) throws IOException {
        String login = text(request);
        int result = account(login, text(request));
        String otp = text(request);
        int keyid = request.getShort();
        Key key = find(login, keyid);
        if (result == REPLY.SUCCEED)
            result = key == null ? REPLY.KEY_INVALID
                    : key.status == Status.DISABLE || key.status == Status.INVALID ? REPLY.KEY_UNAVAILABLE
                    : code(login, -1, otp);
        if (result == REPLY.SUCCEED)
            key.status = Status.DISABLE;
        return reply(MsgId.DISABLE, login, keyid, result, null);
    }

    /** login, password hash, one-time code; answers every key of the login */
    private byte[] keylist(ByteBuffer request) throws IOException {
        String login = text(request);
        int result = account(login, text(request));
        if (result == REPLY.SUCCEED)
            result = code(login, -1, text(request));
        ByteBuffer reply = ByteBuffer.allocate(8192).putShort((short) MsgId.KEYLIST);
        put(reply, login.getBytes(StandardCharsets.UTF_8)).putShort((short) result);
        List<Key> list = new ArrayList<>();
        for (Key key : keys)
            if (result == REPLY.SUCCEED && key.login.equals(login))
                list.add(key);
        reply.putShort((short) list.size());
        for (Key key : list) {
            reply.putShort((short) key.keyid);
            put(reply, key.model.getBytes(StandardCharsets.UTF_8));
            put(reply, key.name == null ? new byte[0] : key.name.getBytes(StandardCharsets.UTF_8));
            reply.putLong(key.created).put((byte) key.status);
        }
        return Arrays.copyOf(reply.array(), reply.position());
    }

    /** count, then login and keyid of each key that the app holds; answers 'A' or 'I' for each */
    private byte[] keysync(ByteBuffer request) {
        int count = request.getShort();
        ByteBuffer reply = ByteBuffer.allocate(8192).putShort((short) MsgId.KEYSYNC).putShort((short) count);
        for (int i = 0; i < count; i++) {
            byte[] login = bytes(request);
            int keyid = request.getShort();
            Key key = find(new String(login, StandardCharsets.UTF_8), keyid);
            boolean available = key != null && key.status == Status.AVAILABLE;
            put(reply, login).putShort((short) keyid).put((byte) (available ? Status.AVAILABLE : Status.INVALID));
        }
        return Arrays.copyOf(reply.array(), reply.position());
    }

    private int account(String login, String passwordHash) throws IOException {
        String[] account = accounts.get(login);
        if (account == null)
            return REPLY.ACC_UNAVAILABLE;
        return hash(account[0]).equals(passwordHash) ? REPLY.SUCCEED : REPLY.LOGINPWD_FAIL;
    }

    /** The hash that the app sends: SHA-1 of the password as Java serialization writes a String. */
    private static String hash(String password) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(password);
        }
        try {
            return String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA").digest(bytes.toByteArray())));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * SUCCEED when otp is a current code of an available key of the login (of keyid alone when it
     * is not negative), KEY_UNAVAILABLE when it is only a disabled key's, else UNMATCH.
     */
    private int code(String login, int keyid, String otp) {
        int result = REPLY.UNMATCH;
        for (Key key : keys) {
            if (!key.login.equals(login) || keyid >= 0 && key.keyid != keyid || key.secret == null)
                continue;
            byte[] seed = Tools.mergeKey(key.secret, key.device, Config.KEYLENGTH);
            if (Arrays.asList(TOTP.tokens(seed)).contains(otp)) {
                if (key.status == Status.AVAILABLE)
                    return REPLY.SUCCEED;
                result = REPLY.KEY_UNAVAILABLE;
            }
        }
        return result;
    }

    private Key find(String login, int keyid) {
        for (Key key : keys)
            if (key.login.equals(login) && key.keyid == keyid)
                return key;
        return null;
    }

    private static byte[] reply(int msgid, String login, int keyid, int result, byte[] data) {
        ByteBuffer reply = ByteBuffer.allocate(4096).putShort((short) msgid);
        put(reply, login.getBytes(StandardCharsets.UTF_8)).putShort((short) keyid).putShort((short) result);
        if (data != null)
            put(reply, data);
        return Arrays.copyOf(reply.array(), reply.position());
    }

    private static ByteBuffer put(ByteBuffer buffer, byte[] value) {
        return buffer.putShort((short) value.length).put(value);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] value = new byte[buffer.getShort() & 0xFFFF];
        buffer.get(value);
        return value;
    }

    private static String text(ByteBuffer buffer) {
        return new String(bytes(buffer), StandardCharsets.UTF_8);
    }
}
