/*
 * Sends one stored item, such as an image or a stylesheet, named by the page part of the URL.
 * doGet takes the text after the last dot as the extension, maps it with getMimeType, borrows a
 * RealWeb connection and passes control to execute, which fetches the bytes through the
 * RW_ITEM_SERVER routine. Text types are written as characters with attribute marks turned into
 * newlines. Other types are written as raw bytes with an exact length, and debug mode prints a hex
 * dump instead. The connection is returned in doGet's finally block.
 */
import com.jalleria.reality.rsc.RSC;
import com.jalleria.reality.rsc.RSCException;
import com.jalleria.realweb.RealWeb;
import com.jalleria.realweb.RealWebException;
import com.jalleria.realweb.RealWebUrl;
import com.jalleria.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class realityis extends HttpServlet
{
    private static String NL = "<BR>";

    // Attribute mark, replaced by line breaks in text items
    private static final String Delim = "\u00fe";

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
        int myReqNum = 0;

        if(RealWeb.debugOn()) {            
            // Takes numbers from reality's counter so log numbers do not repeat between the two
            // servlets.
            myReqNum = reality.getRequestNum();
            System.err.println(myReqNum+": New request "+ " @ " + new Date().toString());
            System.err.println(myReqNum+": URL " + HttpUtils.getRequestURL(req).toString());
        }

        try { 
            RealWebUrl URL = new RealWebUrl(req,myReqNum);

            int p=-1;
            int delimeter=-1;
            // Leaves delimeter at the last dot: logo.min.png has dots at 4 and 8, so ext is png.
            // Because of the > 0 test, a name that starts with a dot stops the loop at once and is
            // rejected, and a trailing dot gives an empty extension.
            while ( (p=URL.page.indexOf('.',p+1)) > 0 )
            {
                delimeter = p;
            }
            // The request fails here, before any connection is taken.
            if (delimeter < 0) 
            {
                throw new RealWebException("invalid item " +htmlEncode(URL.page)+NL );
            }
            String ext=URL.page.substring(delimeter+1,URL.page.length());

            String mtype = getMimeType(ext);
            // Unknown extensions fall back to text/plain, which also sends the item down the text
            // path in execute.
            if (mtype==null) mtype="text/plain" ;

            // Debug output is HTML, so the type is set now and execute later adds its dump to this
            // same page.
            if(URL.debug) {
                res.setContentType("text/html");
                out = res.getWriter();
                out.println("Ext=" + htmlEncode(ext) + " MimeType=" + htmlEncode(mtype) + NL );
            }

            if(myReqNum != 0) System.err.println(myReqNum+": Get image "+URL.page + " type " + mtype );
            con = RealWeb.getConnection(req,res,URL);
            if(myReqNum != 0) System.err.println(myReqNum+": Connection " + con.toString());
            execute(res,con,mtype,URL);

        } catch (IOException e) {
            res.setContentType("text/html");
            if(out == null) out = res.getWriter();
            out.println(e.toString() );
            if(myReqNum != 0) System.err.println(myReqNum+": "+e.toString()) ;

        } finally {
            if(myReqNum != 0) System.err.println(myReqNum+": Complete"+ " @ " + new Date().toString());
            // Releases the connection whether or not execute failed; con is null when validation
            // or getConnection threw first.
            if(con != null) con.setAvailable();
        }
    }

    public String getServletInfo() 
    {
        return "Reality RealWeb Item server";
    }

    /**
     * Replaces the five HTML-special characters with entities and keeps every other character;
     * null gives null. reality also uses it for its debug listings.
     */
    static String htmlEncode(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Slot 1 carries the command in and an error message out, which is empty on success; slot 2
     * carries the page name in and the item bytes out.
     */
    public void execute(HttpServletResponse res, RealWeb con, String type, RealWebUrl URL) throws RSCException, IOException {
        try {
            RSC sub = new RSC(con, "RW_ITEM_SERVER");
            sub.getParam(1).setValue(URL.command);
            sub.getParam(2).setValue(URL.page);
            sub.execute();
            String error=sub.getParam(1).getString();
            if(error.length()!=0) {
                 throw new RealWebException(error);
            }

            byte[] result = sub.getParam(2).getValue();
            if(URL.debug) {
                PrintWriter out = res.getWriter();
                out.println("result buffer size " + result.length );
                Dumper(result, 0, result.length,out);

            } else if(type.startsWith("text")) {
                PrintWriter out = res.getWriter();
                res.setContentType(type);
                out.println(Util.toString(result).replace(Delim.charAt(0),'\n')) ;

            } else {
                // Binary items get the content type and the exact byte length before the bytes are
                // written unchanged.
                ServletOutputStream outbin = res.getOutputStream(); 
                res.setContentType(type);
                res.setContentLength(result.length);
                if(URL.reqNo != 0) System.err.println(URL.reqNo+": Sending "+result.length);
                outbin.write(result,0,result.length); 
            }
        } catch (RSCException e) {
            throw new RealWebException(NL+RealWeb.AMtoNL(e.toString())+NL);
        }
    }
    
    /**
     * Prints Len bytes from Start as two uppercase hex digits and a space per byte, 16 bytes to a
     * line; Start+Len must not pass the end of Buf.
     */
    public void Dumper(byte[] Buf,int Start,int Len, PrintWriter out) {
       int BPL = 16; //Bytes per Line
       StringBuffer Hex = new StringBuffer();
       StringBuffer Asc = new StringBuffer();
       int l=0;
       out.println("Start "+Start +"  Len "+Len +NL);
       for (int i=Start; i<Start+Len; i++) {
           if(Buf[i]<0) Asc.append(".");
           else if(Buf[i]<0x20) Asc.append("."); 
           else Asc.append((char)Buf[i]);
           Hex.append(ToHex(Buf[i])+" ");
           if((++l%BPL)==0) {
              out.println(Hex + "  "+NL );
              Hex = new StringBuffer();
              Asc = new StringBuffer();
           }
       }
       // A final partial line is padded with three spaces per missing byte to 48 characters, so 20
       // bytes give one full line and then 4 bytes plus 36 spaces.
       if(Hex.length() > 0) {
           while(Hex.length()<(BPL*3)) Hex.append("   ");
           out.println(Hex + "  " + NL);
       }
    }

    /**
     * Lowercases first, so PNG matches png. Any extension starting with htm maps to text/html, the
     * others need an exact match, and unlisted ones return null, which doGet turns into
     * text/plain.
     */
    static String getMimeType(String type) {
        type = type.toLowerCase();
        if (type.startsWith("htm")) type = "text/html";
        else if(type.equals("css")) type = "text/css";
        else if(type.equals("js")) type = "text/javascript";
        else if(type.equals("gif")) type = "image/gif"; 
        else if(type.equals("jpeg")||type.equals("jpg")||type.equals("jpe")) type = "image/jpeg";
        else if(type.equals("asc")||type.equals("txt")) type = "text/plain";
        else if(type.equals("rtx")) type = "text/richtext";
        else if(type.equals("rtf")) type = "text/rtf";
        else if(type.equals("sgml")||type.equals("sgm")) type = "text/sgml";
        else if(type.equals("tsv")) type = "text/tab-separated-values";
        else if(type.equals("xml")) type = "text/xml";
        else if(type.equals("mpeg")||type.equals("mpe")||type.equals("mpg")) type = "video/mpeg";
        else if(type.equals("avi")) type = "video/x-msvideo";
        else if(type.equals("doc")) type = "application/msword";
        else if(type.equals("bin")||type.equals("exe")||type.equals("class")||type.equals("so")||type.equals("dll")||type.equals("lzh")||type.equals("lha")||type.equals("ttf")||type.equals("bat")) type = "application/octet-stream";
        else if(type.equals("ps")) type = "application/postscript";
        else if(type.equals("xls")) type = "application/vnd.ms-excel";
        else if(type.equals("ppt")) type = "application/vnd.ms-powerpoint";
        else if(type.equals("swf")) type = "application/x-shockwave-flash";
        else if(type.equals("cpio")) type = "application/x-cpio";
        else if(type.equals("tar")) type = "application/x-tar";
        else if(type.equals("zip")) type = "application/x-zip";
        else if(type.equals("pdf")) type = "application/pdf";
        else if(type.equals("mpga")||type.equals("mp2")||type.equals("mp3")) type = "audio/mpeg";
        else if(type.equals("png")) type = "image/png";
        else if(type.equals("bmp")) type = "image/bmp";
        else if(type.equals("tiff")||type.equals("tif")) type = "image/tiff";
        else if(type.equals("woff")) type = "application/font-woff";
        else if(type.equals("woff2")) type = "application/font-woff2";
        else if(type.equals("eot")) type = "application/vnd.ms-fontobject";
        else if(type.equals("svg")) type = "image/svg+xml";
        else if(type.equals("jnlp")) type = "application/x-java-jnlp-file";
        else if(type.equals("jar")) type = "application/octet-stream";
        else type = null;
        
        return(type);
    }

    /**
     * Emits the high nibble, then the low one, as 0-9 or A-F using the codes of '0' and 'A'. The
     * byte is sign-extended before >>>, but the 0xF mask drops the extra bits: (byte)0xAB gives
     * 0xA, then 0xB, so AB.
     */
    static String ToHex(byte B) {
        byte C;
        StringBuffer Ret = new StringBuffer();
        for(int i=1; i>=0; i--) {
            C = (byte)((B >>> (i*4)) & 0xF);
            Ret.append((char)((C > 9) ? 0x41+(C-10) : 0x30+C));
        }
        return(Ret.toString());
    } 

    /**
     * Four digits, high byte first: 0x1234 gives 12, then 34. The cast to byte keeps only the low
     * 8 bits of each shift, so sign extension does not reach the output.
     */
    public static String ToHex(short B) {
        String Ret = new String();
        Ret += ToHex((byte)(B>>>8));
        Ret += ToHex((byte)(B>>>0));
        return(Ret);
    }

    /**
     * Eight digits, from the high and then the low 16-bit half, each through the short overload.
     */
    public static String ToHex(int B) {
        String Ret = new String();
        Ret += ToHex((short)(B>>>16));
        Ret += ToHex((short)(B & 0xFFFF));
        return(Ret);
    }
    public void destroy() {
        RealWeb.destroy();
        super.destroy();
    }
    
    
}
