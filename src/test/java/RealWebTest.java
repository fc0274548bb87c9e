/*
 * Runs the RSCServer database server as a child JVM on a free port. Its root is a temporary folder
 * that holds a SHOP database with three items. It writes an ini file with three sections: shop
 * logs in with a fixed user and pools its connections, pers is persistent and takes its login from
 * a form, and down points at a port where nothing listens. It then serves the web app under Jetty
 * at /realweb, and each test drives the servlets over HTTP. All tests share the one server process
 * and the ini file, which the rwconfig and error tests read and change.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web app as web.xml joins it, at /realweb, against the database stand-in. */
public class RealWebTest {
    /**
     * Has no cookie handler, so a request carries only the cookies given in its Cookie header.
     */
    private static final HttpClient plain = HttpClient.newHttpClient();
    /**
     * Filled with the byte values 0 to 255, to show that binary items arrive unchanged.
     */
    private static final byte[] logo = new byte[256];
    private static Process database;
    private static Server server;
    private static String base;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        Path tmp = Files.createTempDirectory("realweb");
        Path images = Files.createDirectories(tmp.resolve("SHOP/IMAGES"));
        for (int i = 0; i < logo.length; i++) logo[i] = (byte) i;
        Files.write(images.resolve("logo.png"), logo);
        Files.write(images.resolve("clip.mpg"), logo);
        Files.write(images.resolve("note.txt"), "line1\u00feline2".getBytes("ISO-8859-1"));
        // freePort closes its socket before returning, so the port is only likely to still be
        // free.
        port = freePort();
        // The child gets the same classpath and its arguments PORT ROOT USER PASSWORD.
        database = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "com.jalleria.reality.rsc.RSCServer", "" + port, tmp.toString(),
            "admin", "secret").redirectErrorStream(true).start();
        // Waits for the server's first line, which it prints after binding, so connections don't
        // arrive before the port is open.
        new BufferedReader(new InputStreamReader(database.getInputStream())).readLine();
        // Port comes last so that each section can append its own number.
        String section = "Host=localhost\nDatabase=SHOP\nUserPwd=secret\nTimeout=60\nPort=";
        // The down section gets a second free port where nothing listens, so connecting fails.
        Files.writeString(tmp.resolve("realweb.ini"), "[shop]\nUser=admin\n" + section + port
            + "\n[pers]\nPersistent=on\nLoginPage=/realweb/rwlogin.htm\nLoginFailed=/realweb/rwloginfailed.htm\n"
            + "TimeoutPage=/realweb/rwtimeout.htm\n" + section + port + "\n[down]\nUser=admin\n" + section + freePort());
        // RwDatabase.getIniFilePath reads this property, so the servlets use this file.
        System.setProperty("realweb.ini", tmp.resolve("realweb.ini").toString());
        // Port 0 lets Jetty choose a free port, which is read back from the connector.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/realweb"));
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/realweb";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        database.destroy();
    }

    @Test
    public void realityShowsWhatTheDatabaseGotWithTheContentTypeAndCookieItAnswers() throws Exception {
        HttpResponse<String> res = send(plain, "/reality/shop/HELLO?Pick=a&Pick=b&ContentType=text/plain", null, "Flavour=mint");
        assertTrue(res.headers().firstValue("Content-Type").get().startsWith("text/plain"));
        assertTrue(res.body().contains("<h1>HELLO</h1>"));
        assertTrue(res.body().contains("Param Pick = a, b"));
        assertTrue(res.body().contains("Cookie Flavour = mint"));
        // Util.escape encodes the space as %20 because it escapes every character up to and
        // including ' '.
        assertTrue(res.headers().allValues("Set-Cookie").contains("LastCommand=HELLO"));
        res = send(plain, "/reality/shop/HI%20THERE", null, null);
        assertTrue(res.headers().allValues("Set-Cookie").contains("LastCommand=HI%20THERE"));
    }

    @Test
    public void realityWithDebugShowsParametersAndCookiesBeforeThePage() throws Exception {
        String body = send(plain, "/reality/shop/HELLO?debug&Pick=%3Ci%3E", null, "Flavour=%3Cmint%3E").body();
        assertTrue(body.startsWith("params: (<BR>__script=/realweb/reality<BR>"));
        int cookies = body.indexOf("cookies: (<BR>Flavour\u00fd&lt;mint&gt;<BR>)");
        assertTrue(body.substring(0, cookies).contains("Pick=&lt;i&gt;"));
        assertTrue(cookies > 0 && cookies < body.indexOf("<html>"));
    }

    @Test
    public void persistentSectionKeepsOneConnectionForEachBrowserUntilItsTimeout() throws Exception {
        CookieManager jar = new CookieManager();
        HttpClient browser = HttpClient.newBuilder().cookieHandler(jar).build();
        // With no cookie and no User in the section, the redirect goes to the login page followed
        // by the request URL.
        assertEquals(base + "/rwlogin.htm?" + base + "/reality/pers/HOME", location(send(browser, "/reality/pers/HOME", null, null)));
        assertEquals(base + "/rwloginfailed.htm", location(send(browser, "/reality/pers/HOME", "User=admin&UserPwd=wrong", null)));
        // RSCServer counts calls per connection, and pers has no ConnectNot, so the first page is
        // call 1. Call 2 on the next request proves the cookie found the same connection.
        assertTrue(send(browser, "/reality/pers/HOME", "User=admin&UserPwd=secret", null).body().contains("Calls: 1"));
        assertTrue(send(browser, "/reality/pers/HOME", null, null).body().contains("Calls: 2"));
        String old = jar.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("RealWebpers"))
            .findFirst().get().toString();
        // The server echoes Timeout=0 in its control answer. After that the old cookie value no
        // longer finds a connection, so replaying it from the plain client gets the timeout page.
        send(browser, "/reality/pers/HOME?Timeout=0", null, null);
        assertEquals(base + "/rwtimeout.htm", location(send(plain, "/reality/pers/HOME", null, old)));
    }

    @Test
    public void realityisSendsBinaryItemsAsTheyAreAndTextWithLineBreaks() throws Exception {
        for (String[] item : new String[][] {{"logo.png", "image/png"}, {"clip.mpg", "video/mpeg"}}) {
            HttpResponse<byte[]> bin = plain.send(HttpRequest.newBuilder(URI.create(base + "/realityis/shop/IMAGES/" + item[0]))
                .build(), HttpResponse.BodyHandlers.ofByteArray());
            assertArrayEquals(logo, bin.body());
            assertEquals(item[1], bin.headers().firstValue("Content-Type").get());
        }
        HttpResponse<String> text = send(plain, "/realityis/shop/IMAGES/note.txt", null, null);
        assertEquals("line1\nline2\n", text.body());
        assertTrue(text.headers().firstValue("Content-Type").get().startsWith("text/plain"));
    }

    @Test
    public void rwconfigMakesListsAndDeletesSections() throws Exception {
        assertTrue(send(plain, "/rwconfig", "Page=2&New=on", null).body().contains("name=\"Port\" size=\"20\"\n value=\"1203\""));
        String made = "Host=localhost&Port=" + port + "&Database=SHOP&Timeout=60";
        assertTrue(send(plain, "/rwconfig", "Page=3&Section=made&User=admin&UserPwd=secret&" + made, null).body()
            .contains("Section saved"));
        // The edit form does not show the saved password.
        assertFalse(send(plain, "/rwconfig", "Page=2&Section=made", null).body().contains("secret"));
        // The request that follows still connects, which shows that an empty UserPwd field leaves
        // the saved password in place.
        send(plain, "/rwconfig", "Page=3&Section=made&User=admin&UserPwd=&" + made, null);
        assertTrue(send(plain, "/reality/made/HI", null, null).body().contains("<h1>HI</h1>"));
        String page4 = send(plain, "/rwconfig", "Page=3&Section=held&Persistent=on&" + made, null).body();
        assertTrue(page4.contains("value=\"/realweb/rwlogin.htm\""));
        assertTrue(page4.contains("name=\"Section\" VALUE=\"held\""));
        assertTrue(send(plain, "/rwconfig", null, null).body().contains("<OPTION>made\n<OPTION>held\n"));
        assertTrue(send(plain, "/rwconfig", "Page=5&Section=held&LoginPage=/login.htm&LoginFailed=/failed.htm", null).body()
            .contains("Section saved"));
        // (?s) lets . match newlines, and [^\[]* keeps the match inside the [held] section, before
        // any later "[".
        assertTrue(Files.readString(Path.of(System.getProperty("realweb.ini")))
            .matches("(?s).*\\[held\\][^\\[]*LoginPage=/login.htm.*"));
        assertTrue(send(plain, "/rwconfig?Page=6&Section=made", null, null).body().contains("Section 'made' deleted"));
        assertFalse(send(plain, "/rwconfig", null, null).body().contains("<OPTION>made"));
    }

    @Test
    public void errorsComeBackAsPages() throws Exception {
        // %3C is "<", which must come back escaped in the error page.
        assertTrue(send(plain, "/reality/%3Cnosuch/HI", null, null).body().contains("Section &lt;nosuch is not configured"));
        // Nothing listens on down's port, so the IOException comes back wrapped with the section's
        // name.
        assertTrue(send(plain, "/reality/down/HI", null, null).body().contains("Cannot connect section down"));
        assertTrue(send(plain, "/realityis/shop/IMAGES/gone.png", null, null).body().contains("Item IMAGES/gone.png not found"));
        assertTrue(send(plain, "/realityis/shop/IMAGES/logo", null, null).body().contains("invalid item logo"));
        // Leaving out Database must give an error and write nothing, which the ini check after it
        // confirms.
        assertTrue(send(plain, "/rwconfig", "Page=3&Section=half&Host=localhost&Port=1203&Timeout=60", null).body()
            .contains("Error: Database must be specified"));
        assertFalse(Files.readString(Path.of(System.getProperty("realweb.ini"))).contains("[half]"));
    }

    private static HttpResponse<String> send(HttpClient browser, String path, String form, String cookie) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path));
        if (cookie != null) req.header("Cookie", cookie);
        // With a form the request is a POST; without one it is a GET.
        if (form != null)
            req.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        return browser.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String location(HttpResponse<String> res) {
        return res.headers().firstValue("Location").get();
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
