// Stand-in of the database client library's connection: TCP to the database server (the stand-in RSCServer),
// each message a count of parts and each part a length and its bytes.
package com.jalleria.reality.rsc;

import com.jalleria.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class RSCConnection {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    /** Opens the connection and logs in; a refused login throws RSCException with the server's reason. */
    public RSCConnection(String host, int port, String database, String user, String password,
                         String account, String accountPwd) throws IOException {
        socket = new Socket(host, port);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        try {
            String[] login = {database, user, password, account, accountPwd};
            byte[][] message = new byte[login.length][];
            for (int i = 0; i < login.length; i++) message[i] = Util.getBytes(String.valueOf(login[i]));
            call(message);
        } catch (RSCException e) {
            close();
            throw e;
        }
    }

    /** Sends a message and answers the reply, whose first part is the server's error, empty when none. */
    synchronized byte[][] call(byte[][] message) throws RSCException {
        byte[][] reply;
        try {
            send(out, message);
            reply = receive(in);
        } catch (IOException e) {
            throw new RSCException(e.toString());
        }
        if (reply[0].length > 0) throw new RSCException(Util.toString(reply[0]));
        return reply;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed all the same
        }
    }

    static void send(DataOutputStream out, byte[][] message) throws IOException {
        out.writeInt(message.length);
        for (byte[] part : message) {
            out.writeInt(part.length);
            out.write(part);
        }
        out.flush();
    }

    static byte[][] receive(DataInputStream in) throws IOException {
        byte[][] message = new byte[in.readInt()][];
        for (int i = 0; i < message.length; i++) {
            message[i] = new byte[in.readInt()];
            in.readFully(message[i]);
        }
        return message;
    }
}
