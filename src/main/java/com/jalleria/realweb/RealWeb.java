/*
 * Hands servlet requests a database connection for an ini section and takes it back afterwards. A
 * section without Persistent shares a per-section list of idle connections. A Persistent section
 * gives each browser its own connection: it logs in with the section's User or with the request's
 * User and UserPwd parameters, and finds the connection again by a random cookie value. Each
 * connection got should be handed back with setAvailable, because the timer that init starts
 * closes only connections whose busy count is 0 and whose timeout has passed. The maps and busy
 * counts change only under the class lock, while disconnecting runs outside it.
 */
package com.jalleria.realweb;

import com.jalleria.reality.rsc.RSC;
import com.jalleria.reality.rsc.RSCConnection;
import com.jalleria.reality.rsc.RSCException;
import com.jalleria.util.IniFiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One section's connection to the database and, as statics, the connections that the servlets share:
 * idle ones by section, persistent ones by the value of the browser's cookie.
 */
public class RealWeb extends RSCConnection {
    /**
     * Idle connections by section; getConnection takes the last one added, so reuse is last in,
     * first out.
     */
    private static final Map<String, List<RealWeb>> idle = new HashMap<>();
    /**
     * Persistent connections by cookie value, busy or not; only the timer, destroy or a timeout of
     * 0 removes them.
     */
    private static final Map<String, RealWeb> persistent = new HashMap<>();
    private static Timer reaper;

    private final String section;
    private final String name;
    private final String disconnectNot;
    private Cookie cookie;          // the browser's, for a persistent connection
    private int timeout;            // seconds
    /**
     * Starts at 1 because a connection is only constructed inside getConnection, to be handed
     * straight to a request.
     */
    private int busy = 1;           // requests using it
    private long lastUsed;

    private RealWeb(IniFiles ini, String section, String user, String userPwd) throws IOException {
        // A missing or non-numeric Port or Timeout throws NumberFormatException, which passes
        // through getConnection's catch clauses unchanged.
        super(ini.getValue(section, "Host"), Integer.parseInt(ini.getValue(section, "Port")),
              ini.getValue(section, "Database"), user, userPwd,
              ini.getValue(section, "Account"), ini.getValue(section, "AccountPwd"));
        this.section = section;
        name = section + " " + ini.getValue(section, "Host") + ":" + ini.getValue(section, "Port") + " "
             + ini.getValue(section, "Database");
        disconnectNot = ini.getValue(section, "DisconnectNot");
        timeout = Integer.parseInt(ini.getValue(section, "Timeout"));
        try {
            // If ConnectNot fails, the socket is closed before rethrowing; on the persistent path
            // that failure sends the browser to LoginFailed.
            callNotification(ini.getValue(section, "ConnectNot"));
        } catch (RSCException e) {
            close();
            throw e;
        }
    }

    /** Starts what closes idle connections, once however many servlets call it. */
    public static synchronized void init() {
        if (reaper != null) return;
        // A daemon thread, so it does not keep the JVM running.
        reaper = new Timer("RealWeb idle connections", true);
        reaper.schedule(new TimerTask() {
            public void run() {
                closeIdle(false);
            }
        }, 1000, 1000);
    }

    /** Stops what closes idle connections and closes every connection. */
    public static void destroy() {
        synchronized (RealWeb.class) {
            if (reaper != null) reaper.cancel();
            reaper = null;
        }
        // Runs after the lock is released and closes busy connections too.
        closeIdle(true);
    }

    public static boolean debugOn() {
        return Boolean.getBoolean("realweb.debug");
    }

    public static String AMtoNL(String s) {
        return s.replace("\u00fe", "<BR>");
    }

    /** The section's connection for this request; a redirect ends the request with a RealWebException. */
    public static RealWeb getConnection(HttpServletRequest req, HttpServletResponse res, RealWebUrl url)
            throws IOException {
        // The ini is read again on each request, so edits apply to new connections; pooled ones
        // keep the settings they were opened with.
        IniFiles ini = new IniFiles(RwDatabase.getIniFilePath());
        ini.loadIni();
        String section = url.section;
        // A section counts as configured when it has a Host; the name is escaped because the
        // message comes back as a page.
        if (ini.getValue(section, "Host") == null)
            throw new RealWebException("Section " + section.replace("&", "&amp;").replace("<", "&lt;")
                                       + " is not configured");
        String user = ini.getValue(section, "User");
        String userPwd = ini.getValue(section, "UserPwd");
        try {
            if (empty(ini.getValue(section, "Persistent"))) {
                synchronized (RealWeb.class) {
                    List<RealWeb> list = idle.get(section);
                    if (list != null && !list.isEmpty()) {
                        RealWeb con = list.remove(list.size() - 1);
                        con.busy++;
                        return con;
                    }
                }
                // Opened outside the lock, so a slow login does not hold up other requests.
                return new RealWeb(ini, section, user, userPwd);
            }
            Cookie sent = null;
            // If the name occurs more than once, the last cookie wins.
            for (Cookie c : req.getCookies() == null ? new Cookie[0] : req.getCookies())
                if (c.getName().equals("RealWeb" + section)) sent = c;
            if (sent != null) {
                synchronized (RealWeb.class) {
                    RealWeb con = persistent.get(sent.getValue());
                    if (con != null) {
                        con.busy++;
                        return con;
                    }
                }
                // The cookie names a connection that is gone, so it is cleared (max age 0) before
                // the redirect.
                res.addCookie(cookie(req, section, "", 0));
                return redirect(res, ini.getValue(section, "TimeoutPage"));
            }
            if (empty(user)) {
                user = req.getParameter("User");
                userPwd = req.getParameter("UserPwd");
                if (user == null)
                    return redirect(res, ini.getValue(section, "LoginPage") + "?" + req.getRequestURL());
            }
            RealWeb con;
            try {
                con = new RealWeb(ini, section, user, userPwd);
            } catch (RSCException e) {
                return redirect(res, ini.getValue(section, "LoginFailed"));
            }
            // A max age of -1 keeps the cookie until the browser closes.
            con.cookie = cookie(req, section, UUID.randomUUID().toString(), -1);
            res.addCookie(con.cookie);
            synchronized (RealWeb.class) {
                persistent.put(con.cookie.getValue(), con);
            }
            return con;
        } catch (RealWebException e) {
            throw e;
        } catch (IOException e) {
            throw new RealWebException("Cannot connect section " + section + ": " + e.getMessage());
        }
    }

    /** Gives the connection back for the next request, or ends it when its timeout has been set to 0. */
    public void setAvailable() {
        synchronized (RealWeb.class) {
            busy--;
            lastUsed = System.currentTimeMillis();
            if (timeout != 0) {
                // Persistent connections stay in their map and are not put in the idle list.
                if (cookie == null) idle.computeIfAbsent(section, s -> new ArrayList<>()).add(this);
                return;
            }
            // Reached only with timeout 0; the connection leaves the map under the lock and is
            // disconnected after the lock is released.
            if (cookie != null) persistent.remove(cookie.getValue());
        }
        disconnect();
    }

    /** Sets the idle timeout in seconds; 0 ends the connection when it is given back and clears the browser's cookie. */
    public void setTimeout(HttpServletResponse res, int seconds) {
        timeout = seconds;
        if (seconds == 0 && cookie != null) {
            cookie.setMaxAge(0);
            res.addCookie(cookie);
        }
    }

    public String toString() {
        return name;
    }

    private static void closeIdle(boolean all) {
        List<RealWeb> closing = new ArrayList<>();
        synchronized (RealWeb.class) {
            // The closing connections leave the maps under the lock, and their notification calls
            // run after it is released.
            for (List<RealWeb> list : idle.values()) list.removeIf(con -> con.closes(all, closing));
            persistent.values().removeIf(con -> con.closes(all, closing));
        }
        for (RealWeb con : closing) con.disconnect();
    }

    private boolean closes(boolean all, List<RealWeb> closing) {
        // Timeout 60, busy 0 and lastUsed 61 s ago gives 61000 > 60000, so it closes. The 1000L
        // keeps the product a long.
        boolean closes = all || busy == 0 && System.currentTimeMillis() - lastUsed > timeout * 1000L;
        if (closes) closing.add(this);
        return closes;
    }

    private void disconnect() {
        try {
            // DisconnectNot is called only for persistent connections; if it fails, the socket is
            // still closed.
            if (cookie != null) callNotification(disconnectNot);
        } catch (RSCException e) {
            // closed all the same
        }
        close();
    }

    /** Calls the subroutine that a notification setting names, if any. */
    private void callNotification(String subroutine) throws RSCException {
        if (!empty(subroutine)) new RSC(this, subroutine).execute();
    }

    private static Cookie cookie(HttpServletRequest req, String section, String value, int maxAge) {
        Cookie c = new Cookie("RealWeb" + section, value);
        // Scoped to the whole web app, so every servlet under its context receives it.
        c.setPath(req.getContextPath() + "/");
        c.setMaxAge(maxAge);
        return c;
    }

    /**
     * Always throws; the return type lets callers write return redirect(...).
     */
    private static RealWeb redirect(HttpServletResponse res, String page) throws IOException {
        res.sendRedirect(page);
        throw new RealWebException("Redirected to " + page);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
