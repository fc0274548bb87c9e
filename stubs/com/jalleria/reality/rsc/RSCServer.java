// Stand-in of the database server: a database is a folder under ROOT, and each connection is served on its own thread.
// Started as: java -cp target/classes com.jalleria.reality.rsc.RSCServer PORT ROOT USER PASSWORD
package com.jalleria.reality.rsc;

import com.jalleria.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class RSCServer {
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("Database stand-in on port " + server.getLocalPort() + ", databases in " + args[1]);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, new File(args[1]), args[2], args[3])).start();
        }
    }

    private static void serve(Socket socket, File root, String user, String password) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[][] login = RSCConnection.receive(in);
            File database = new File(root, Util.toString(login[0]));
            String refused = !database.isDirectory() ? "No database " + Util.toString(login[0])
                : !Util.toString(login[1]).equals(user) || !Util.toString(login[2]).equals(password)
                ? "Invalid user or password" : "";
            RSCConnection.send(out, new byte[][] {Util.getBytes(refused)});
            if (!refused.isEmpty()) return;
            for (int calls = 1; ; calls++) {
                // the reply is the message itself: no error in part 0, then the parameters 1..n
                byte[][] p = RSCConnection.receive(in);
                String name = Util.toString(p[0]);
                p[0] = new byte[0];
                if (name.equals("RW_ITEM_SERVER")) item(database, p);
                else if (name.equals("RW_SERVER")) page(p, calls);
                else System.out.println("Call " + name + " with " + (p.length - 1) + " parameters");
                RSCConnection.send(out, p);
            }
        } catch (IOException e) {
            // the client has gone
        }
    }

    /** RW_ITEM_SERVER(path, item): the bytes of the file at path in parameter 2, or an error in parameter 1. */
    private static void item(File database, byte[][] p) {
        try {
            p[2] = Files.readAllBytes(new File(database, Util.toString(p[1])).toPath());
            p[1] = new byte[0];
        } catch (IOException e) {
            p[1] = Util.getBytes("Item " + Util.toString(p[1]) + " not found");
        }
    }

    /** RW_SERVER(command, params, cookies): a page that shows what it was given. */
    private static void page(byte[][] p, int calls) {
        String command = Util.toString(p[1]);
        StringBuilder html = new StringBuilder("<html><body><h1>" + command + "</h1><p>Calls: " + calls + "</p>\n");
        Map<String, String> params = new LinkedHashMap<>();
        for (String param : Util.toString(p[2]).split("\u00fe")) {
            String name = param.substring(0, param.indexOf('=')), value = param.substring(name.length() + 1);
            params.put(name, value);
            html.append("<p>Param " + name + " = " + value.replace("\u00fd", ", ") + "</p>\n");
        }
        for (String cookie : Util.toString(p[3]).split("\u00fe")) {
            if (!cookie.isEmpty()) html.append("<p>Cookie " + cookie.replace("\u00fd", " = ") + "</p>\n");
        }
        String control = "ContentType=" + params.getOrDefault("ContentType", "text/html");
        if (params.containsKey("Timeout")) control += "\u00feTimeout=" + params.get("Timeout");
        p[1] = Util.getBytes(control);
        p[2] = Util.getBytes(html + "</body></html>");
        p[3] = Util.getBytes("LastCommand\u00fd" + command + "\u00fd\u00fd\u00fd\u00fd");
    }
}
