package com.pribedex.querygrid.qgi.internal;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The auth user name and password carried in the credentials BLOB of a request. The BLOB holds
 * each value as a length (-1 for null) and its UTF-8 bytes, in the platform byte order; the
 * buffer's position is the BLOB length.
 */
public class Credentials {
    private final String authUserName;
    private final String authPassword;

    public Credentials(String authUserName, String authPassword) {
        this.authUserName = authUserName;
        this.authPassword = authPassword;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public ByteBuffer serialize() {
        byte[] user = authUserName == null ? null : authUserName.getBytes(StandardCharsets.UTF_8);
        byte[] pass = authPassword == null ? null : authPassword.getBytes(StandardCharsets.UTF_8);
        // Two 4-byte length ints plus the bytes; a null value adds only its length. For user "ab"
        // and a null password that is 4 + 2 + 4 = 10 bytes.
        ByteBuffer blob = ByteBuffer.allocate(8 + (user == null ? 0 : user.length) + (pass == null ? 0 : pass.length))
                .order(ByteOrder.nativeOrder());
        put(blob, user);
        put(blob, pass);
        return blob;
    }

    /**
     * Reads the values back from a BLOB as serialize wrote it, from its start.
     */
    public static Credentials deserialize(ByteBuffer blob) {
        // The order is set again because a duplicate starts in big-endian order, not in the order
        // of its source.
        ByteBuffer in = blob.duplicate().order(ByteOrder.nativeOrder());
        // Rewinding the duplicate reads from offset 0 whatever the caller's position is, and
        // leaves the caller's position and limit as they were.
        in.rewind();
        String user = get(in);
        return new Credentials(user, get(in));
    }

    private static void put(ByteBuffer blob, byte[] value) {
        blob.putInt(value == null ? -1 : value.length);
        if (value != null) {
            blob.put(value);
        }
    }

    private static String get(ByteBuffer in) {
        // A negative length stands for null, matching the -1 that put writes.
        int len = in.getInt();
        if (len < 0) {
            return null;
        }
        byte[] value = new byte[len];
        in.get(value);
        return new String(value, StandardCharsets.UTF_8);
    }
}
