/*
 * Serves each GET or POST by borrowing a RealWeb connection and packing request details, form
 * parameters and cookies into delimited strings for the RW_SERVER routine, called through RSC. The
 * routine returns three strings in the same parameter slots: control settings, the page body and
 * cookie updates. execute turns these into the content type, the timeout, Set-Cookie headers and
 * the body. doGet handles logging and error pages, and returns any connection it got through
 * setAvailable. realityis also takes numbers from the static request counter, and debug output
 * here uses realityis.htmlEncode.
 */
import com.jalleria.reality.rsc.RSC;
import com.jalleria.reality.rsc.RSCException;
import com.jalleria.reality.util.ItemView;
import com.jalleria.realweb.RealWeb;
import com.jalleria.realweb.RealWebException;
import com.jalleria.realweb.RealWebUrl;
import com.jalleria.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class reality extends HttpServlet 
{
    private static String NL = "<BR>";

    // Attribute and value marks used to delimit the dynamic arrays
    private static final String Delim = "\u00fe";
    /**
     * Delim ends each name=value entry or cookie; ValDelim separates the extra values of a
     * repeated parameter, and a cookie's name from its value.
     */
    private static final String ValDelim = "\u00fd";

    /**
     * Shared by every request of both servlets, so it is changed only through the synchronized
     * getRequestNum.
     */
    private static int reqNum = 0;

    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);

        RealWeb.init();
    }

    public void doPost(HttpServletRequest req,HttpServletResponse res) 
                throws ServletException, IOException
    {
        doGet(req, res) ;
    }


    public void doGet(HttpServletRequest req,HttpServletResponse res) 
                throws ServletException, IOException
    {
        PrintWriter  out = null;
        RealWeb con = null;
        // Stays 0 unless debug is on, and every log line checks for a nonzero number, so it also
        // serves as the logging switch.
        int myReqNum = 0;

        if(RealWeb.debugOn()) {            
            myReqNum = getRequestNum();
            System.err.println(myReqNum+": New request "+ " @ " + new Date().toString());
            System.err.println(myReqNum+": URL " + HttpUtils.getRequestURL(req).toString());
        }

        res.setHeader("Cache-Control", "no-store");

        try { 
            RealWebUrl URL = new RealWebUrl(req,myReqNum);
            con = RealWeb.getConnection(req,res,URL);
            if(myReqNum != 0) System.err.println(myReqNum+": Connection " + con.toString());
            execute(req,res,URL,con);

        } catch (IOException e) {
            if(myReqNum != 0) System.err.println(myReqNum+": Exception " + e);
            res.setContentType("text/html");
            if(out == null) out = res.getWriter();
            out.println("<html><body>");
            out.println(e);
	    out.println("</body></html>");
        } finally {
            if(myReqNum != 0) System.err.println(myReqNum+": Complete"+ " @ " + new Date().toString());
            // Runs on success and on failure so the borrowed connection is released; con is still
            // null when getConnection itself threw.
            if(con != null) con.setAvailable();
        }
    }

    public void execute(HttpServletRequest req,HttpServletResponse res, RealWebUrl URL, RealWeb con) throws RSCException, IOException {
        String script = req.getContextPath() + req.getServletPath();
        String isurl = script + "is/" + URL.section;


        // The fixed entries with a double-underscore prefix come first, each written as name=value
        // and separated from the next by Delim; the form fields are appended after them.
        String params = "__script="+ script +
                        Delim +
                        "__htdbpath="+req.getPathTranslated() +
                        Delim +
                        "__section="+URL.section +
                        Delim +
                        "__pathinfo="+URL.command +
                        Delim +
                        "__page="+URL.page +
                        Delim +
                        "__isurl="+isurl +
                        Delim +
                        "__url="+HttpUtils.getRequestURL(req).toString();
        StringBuffer pb = new StringBuffer(params);
        PrintWriter  out = null;
        
        Enumeration reqParams=req.getParameterNames();
        while(reqParams.hasMoreElements()) {
            String pName = (String)reqParams.nextElement();
            String[] pVal = req.getParameterValues(pName);
            // The first value follows '=' and later values are joined by ValDelim, so a=1&a=2&b=3
            // adds Delim a=1 ValDelim 2, then Delim b=3, in the container's enumeration order.
            pb.append(Delim).append(pName).append("=").append(pVal[0]);
            for (int i=1; i<pVal.length;i++)
                    pb.append(ValDelim).append(pVal[i]);
        }
        params=pb.toString(); 

        if(URL.debug) {
            out = res.getWriter();
            out.println("params: ("+NL+RealWeb.AMtoNL(realityis.htmlEncode(params))+")"+NL);
        }
        
	// Add all the cookies
        StringBuffer cb = new StringBuffer();
        Cookie[] cookies = req.getCookies();
        // getCookies returns null when the request carries none, which leaves an empty string.
        // Each cookie adds its name, ValDelim, its unescaped value and Delim, so a non-empty
        // string ends with Delim.
        if(cookies!=null) {
              for(int i=0; i<cookies.length; i++) {
                   cb.append(cookies[i].getName()+ValDelim);
		   if(cookies[i].getValue()!=null)
                      cb.append(Util.unescape(cookies[i].getValue()));
                   cb.append(Delim);
              }
        }

        String cookieString=cb.toString();
        if(URL.debug) {
            out.println("cookies: ("+NL+RealWeb.AMtoNL(realityis.htmlEncode(cookieString))+")"+NL);
        }

        try {
            RSC sub;
            // Slot 1 carries the command in and the control settings out, slot 2 the parameter
            // string in and the page body out, and slot 3 the cookies in and the cookie updates
            // out; all three are read after execute.
            sub = new RSC(con, "RW_SERVER");
            sub.getParam(1).setValue(URL.command);
            sub.getParam(2).setValue(params);
            sub.getParam(3).setValue(cookieString);
            sub.execute();
            String buffer = sub.getParam(2).getString();
            String control = sub.getParam(1).getString();
            
            cookieString=sub.getParam(3).getString();
            
            // Splitting on both Delim and '=' turns Timeout=30 Delim ContentType=text/plain into
            // four tokens. Each keyword takes the next token as its value, and other tokens are
            // skipped. Without a ContentType entry the page is sent as text/html.
            StringTokenizer st = new StringTokenizer(control,Delim+"=");
            String contentType="text/html";
            
            while(st.hasMoreTokens()) {
	        String token=st.nextToken();
                if(token.equals("Timeout")) {
                    con.setTimeout(res, Integer.parseInt(st.nextToken()));
                    continue;
                }
                if(token.equals("ContentType")) {
                    contentType = st.nextToken();
                }   
            }
            
            res.setContentType(contentType);

            // The update string is read as a dynamic array: attribute i is one cookie, and values
            // 1 to 6 hold its name, value, max-age, path, secure flag and domain. An empty value
            // leaves that setting unchanged.
            ItemView update = new ItemView(Util.getBytes(cookieString));
           
            for (int i=1; i<=update.numAttributes(); i++) {
                String name=new String(update.get(i,1));
                String value=new String(update.get(i,2));
                String maxAge=new String(update.get(i,3));
                String path=new String(update.get(i,4));
                String secure=new String(update.get(i,5));
                String domain=new String(update.get(i,6));
                Cookie cookie=null;
                // A cookie the browser sent is reused by name, so an empty update value keeps its
                // current value; otherwise a new cookie is built.
                if(cookies!=null)
                    for(int j=0; j<cookies.length; j++) {
                        if(cookies[j].getName().equals(name)) {
                            cookie = cookies[j];
                            break;
                        }
                    }
                if(cookie == null)
                    cookie = new Cookie(name,Util.escape(value));
                else 
                    if(value.length()>0) cookie.setValue(Util.escape(value));
                if(maxAge.length()>0) cookie.setMaxAge(Integer.parseInt(maxAge));
                if(path.length()>0) cookie.setPath(path);
                // Only the exact text TRUE turns the secure flag on; any other non-empty text
                // turns it off.
                if(secure.length() > 0) {
                    if(secure.equals("TRUE")) 
                        cookie.setSecure(true); 
                    else 
                        cookie.setSecure(false); 
                }
                if(domain.length()>0) cookie.setDomain(domain);
                res.addCookie(cookie);
            }

            // The length counts bytes in the response encoding, not characters. Debug mode skips
            // it because the debug text has already been written ahead of the body.
            if(!URL.debug) res.setContentLength(buffer.getBytes(res.getCharacterEncoding()).length);
            if(out == null) out=res.getWriter();

            out.write(buffer);
        } catch (RSCException e) {
            con.setTimeout(res, 0);
            throw new RealWebException(NL+RealWeb.AMtoNL(e.toString())+NL);
        }
    }

    public String getServletInfo() 
    {
        return "Reality RealWeb server";
    }
    /**
     * The pre-increment makes the first number 1, so 0 can keep meaning that logging is off.
     */
    public static synchronized int getRequestNum() {
        return(++reqNum);
    }

    public void destroy() {
        RealWeb.destroy();
        super.destroy();
    }

}
