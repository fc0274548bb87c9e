// Stand-in of the database client library's RSC: a call of a subroutine on the database server.
package com.jalleria.reality.rsc;

import com.jalleria.util.Util;

import java.util.ArrayList;
import java.util.List;

public class RSC {
    private final RSCConnection con;
    private final String name;
    private final List<Param> params = new ArrayList<>();

    public RSC(RSCConnection con, String name) {
        this.con = con;
        this.name = name;
    }

    /** Parameter n, 1-based, made when first asked for. */
    public Param getParam(int n) {
        while (params.size() < n) params.add(new Param());
        return params.get(n - 1);
    }

    /** Sends the call with all its parameters and takes back their new values. */
    public void execute() throws RSCException {
        byte[][] message = new byte[params.size() + 1][];
        message[0] = Util.getBytes(name);
        for (int i = 0; i < params.size(); i++) message[i + 1] = params.get(i).value;
        byte[][] reply = con.call(message);
        for (int i = 1; i < reply.length; i++) getParam(i).value = reply[i];
    }

    public static class Param {
        private byte[] value = new byte[0];

        public void setValue(String s) {
            value = Util.getBytes(s);
        }

        public String getString() {
            return Util.toString(value);
        }

        public byte[] getValue() {
            return value;
        }
    }
}
