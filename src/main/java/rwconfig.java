/*
 * Serves a multi-step HTML wizard that edits named sections of the settings file whose path
 * RwDatabase gives. Each request reloads that file into INI, and doGet writes the page head, then
 * picks a page method from the Page parameter. Each form carries the next Page value in a hidden
 * field, so the browser drives the steps: 1 to 2 to 3, then 4 and 5 for persistent connections,
 * and 6 to delete a section. The response writer, the loaded file and the current section are
 * instance fields shared by the helpers, and doGet is synchronized so only one request uses them
 * at a time.
 */
import com.jalleria.jreal.VersionInfo;
import com.jalleria.realweb.RwDatabase;
import com.jalleria.util.IniFiles;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @(#)rwconfig.java
 *
 * Main application class providing Internet configuration of 
 * REALWEB connection parameters.
 *
 */
public class rwconfig extends HttpServlet 
{
	/**
	 * Connection fields that page2 shows and page3 stores, in this order. Section must stay first,
	 * because setIniVal takes the section name from it before the later entries are written under
	 * that name.
	 */
	private static final RwEntry[] mainList = { 
	new RwEntry("Section", "Section Name", false), 
	new RwEntry("Host", null, false, "localhost"), 
	new RwEntry("Port", null, true, "1203"), 
	new RwEntry("Database", null, false), 
	new RwEntry("User", null, false, false), 
	new RwEntry("UserPwd","Password", true,RwEntry.RW_TYPE_PASSWORD), 
	new RwEntry("Account", null, false, false), 
	new RwEntry("AccountPwd", "Password", true,RwEntry.RW_TYPE_PASSWORD), 
	new RwEntry("Timeout", null, false, "60"), 
	new RwEntry("Persistent", null, false, RwEntry.RW_TYPE_CHECKBOX)
	};

	/**
	 * Extra fields for a persistent connection, which page4 shows and page5 stores under the
	 * section carried in the hidden Section field.
	 */
	private static final RwEntry[] persistentList = { 
	new RwEntry("ConnectNot", "Connect Notification", false, false), 
	new RwEntry("DisconnectNot", "Disconnect Notification", false, false), 
	new RwEntry("TimeoutPage", "Timeout Page", false, "/realweb/rwtimeout.htm", false), 
	new RwEntry("LoginPage", "Login Page", false, "/realweb/rwlogin.htm"), 
	new RwEntry("LoginFailed", "Login Failed Page", false, "/realweb/rwloginfailed.htm")
	};

    /**
     * Writer for the response being built, set at the start of each doGet and used by every page
     * helper.
     */
    private PrintWriter out;
    IniFiles INI = null;
    /**
     * Name of the section being edited. The field outlives a request, so each page method resets
     * it or sets it from the request.
     */
    String section;

    /**
     * Standard Servlet Method.
     * 
     * @param config the ServletConfig object
     *
     */
    @Override
    public void init(ServletConfig config)
        throws ServletException
    {
      super.init(config);
    }

    /**
     * Standard Servlet Method.
     */
    public void doPost (HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        // POST and GET are handled alike, so the wizard forms, which post, reach the same
        // dispatch.
        doGet (req, res);
    }

    /**
     * Main Servlet method which formats Web pages.
     */
    public synchronized void doGet (HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        res.setContentType("text/html");
        res.setHeader("Cache-Control", "no-store");
        out=res.getWriter();
		String isurl = "/RealWeb/?ConnectionParameters";
		// The file is reloaded on every request, so values set by a step that later fails are
		// dropped unless saveIni has already run.
		String iniFile = RwDatabase.getIniFilePath();
		INI = new IniFiles(iniFile);
		INI.loadIni();
		String page = req.getParameter("Page");

		out.println("<HTML>");
		out.println("<HEAD> <TITLE>RealWeb Config Editor </TITLE> </HEAD>");
		out.println("<META NAME=\"Generator\" CONTENT=\"Reality\">");

		out.println("<SCRIPT LANGUAGE=\"JavaScript\">");
		out.println("function HelpPage() {");
		out.println("NewWindow = window.open('"+isurl+"');");
		out.println("}");
		out.println("function DeleteSection(frame) {");
		// The Delete button sends the section name currently in the form to page 6 in the query
		// string.
		out.println("window.location = 'rwconfig?Page=6&Section='+frame.Section.value;");
		out.println("}");
		out.println("</SCRIPT>");
		out.println("<BP> RealWeb T"+VersionInfo.getVersion());
		out.println("<CENTER><H1>RealWeb Configurator</H1></CENTER><HR>");
		out.println ("<BODY>");

		// A missing Page parameter starts the wizard at page 1.
		if (page == null || page.equals ("1"))
			page1 (req);
		else if (page.equals ("2"))
			page2 (req);
		else if (page.equals ("3"))
			page3 (req);
		else if (page.equals ("4"))
			page4 (req);
		else if (page.equals ("5"))
			page5 (req);
		else if (page.equals ("6"))
			page6 (req);
		else
			out.println ("Invalid page number");

		out.println ("</BODY></HTML>");
    }

    public String getServletInfo()
    {
        return "RealWeb Configuration Utility";
    }

	private void nextPage( int page )
	{
		// Hidden Page field that doGet reads on the next submit to choose the page method.
		out.println("<INPUT TYPE=\"hidden\" name=\"Page\" VALUE=\""+page+"\">");
	}

	// Carries the section to the next page, as the servlet's field is shared by all requests
	private void keepSection()
	{
		if( section != null )
			out.println("<INPUT TYPE=\"hidden\" name=\"Section\" VALUE=\""+escapeHtml(section)+"\">");
	}

	private void page1( HttpServletRequest req )
	{	
		// Lists the existing section names. The chosen name and the New checkbox go to page2,
		// which ignores the selection when New is ticked.
		Enumeration		el = INI.elements();

		out.println ("<H2>Select Section or New</H2>");
		out.println("<FORM METHOD=\"POST\" ACTION=\"rwconfig\">");
		out.println("<TABLE>");
		out.println("<TR><TD>Select section");
		out.println("<TD><SELECT  NAME=\"Section\" SIZE=\"1\">");
		// add entries.
		while( el.hasMoreElements() ) {
			out.println("<OPTION>" + escapeHtml(el.nextElement()));
		}
		out.println("</SELECT>");
		out.println("<TR><TD>New");
		out.println("<TD><INPUT TYPE=\"CHECKBOX\" NAME=\"New\">");
		out.println("</TD><TR><BR>");
		out.println("<TD><TD> <INPUT TYPE=\"submit\" VALUE=\"Submit\">");
		out.println("</TD>");
		out.println("</TABLE>");		
		section = null;
		nextPage(2);
	}

	private void page2( HttpServletRequest req )
	{
		section = null;
		// With New ticked, the form opens with no stored values and only defaults. Otherwise it is
		// prefilled from the chosen section.
		if( req.getParameter("New") == null &&
			req.getParameter("Section") != null )  {
			section = req.getParameter("Section");
		}
		out.println ("<H2>Enter Section Details </H2>");
		out.println("<FORM METHOD=\"POST\" ACTION=\"rwconfig\" NAME=\"PAGE2\">");
		out.println("<TABLE>");
		for( int i=0; i< mainList.length; i++ ) {
			genInputField(mainList[i]);
		}

		out.println("</TD><TR><TD><HR><TD><HR><TD><HR><TD><HR></TR><TR>");
		out.println("<TD><INPUT TYPE=\"button\" VALUE=\"Delete\" OnClick=\"DeleteSection(this.form)\">");
		out.println("<TD><INPUT TYPE=\"submit\" VALUE=\"Submit\">");
		out.println("<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
		out.println("<TD><INPUT TYPE=\"BUTTON\" VALUE=\"Help\" OnClick=\"HelpPage()\"></INPUT>");

		out.println("</TABLE>");		
		out.println("<HR><A HREF=\"rwconfig\">Back</A><BR>");
		nextPage(3);
	}

	private void page3( HttpServletRequest req )
	{
		section = null;
		int page = 1;
		// Entries are stored in list order. The first mandatory entry left blank stops the loop
		// and sends the user back to page 2 with an error.
		for( int i=0; i< mainList.length; i++ ) {
			if( !(setIniVal(req, mainList[i])) ) {
				page = 2;
				break;
			}
		}
		// An empty section name skips the save, so nothing is written to the file.
		if( page == 1 && section != null && section.length() != 0 ) {
			try {
				RwDatabase.saveIni(INI);
			} 
			catch (IOException e) {
				out.println("<H2>" + e + "</H2>");
				page = 2;
			}
		}
		if( page == 1 ) {
			// A ticked Persistent box goes on to the persistent-details form inside this same
			// response and returns before the Continue form below.
			if( req.getParameter("Persistent") != null ) {
				page4( req );
				return;
			} else {
				// Without Persistent, the section needs a User. This check runs after the save
				// above.
				if( INI.getValue(section, "User") == null ||
					INI.getValue(section, "User").length() == 0 ) {
					out.println("Error: User or Persistent must be specified");
					page = 2;
				} else {
					out.println ("<H2>Section saved</H2>");
				}
			}
		}

		out.println("<FORM METHOD=\"POST\" ACTION=\"rwconfig\">");
		// Continue leads to page 1 on success or back to page 2 on an error. On page 2 the carried
		// section is shown from the freshly loaded file, so unsaved input does not reappear.
		nextPage(page);
		keepSection();
		out.println("<BR><BR><INPUT TYPE=\"submit\" VALUE=\"Continue\">");
		out.println("</FORM>");
	}

	private void page4( HttpServletRequest req )
	{
		out.println ("<H2>Enter Persistent Connection Details </H2>");
		out.println("<FORM METHOD=\"POST\" ACTION=\"rwconfig\">");
		out.println("<TABLE>");
		for( int i=0; i< persistentList.length; i++ ) {
			genInputField( persistentList[i]);
		}

		out.println("</TD><TR><BR>");		
		out.println("<TD><TD> <INPUT TYPE=\"submit\" VALUE=\"Submit\">");
		out.println("<INPUT TYPE=\"reset\" VALUE=\"Reset\">");
		out.println("<TD><INPUT TYPE=\"BUTTON\" VALUE=\"Help\" OnClick=\"HelpPage()\"></INPUT>");
		out.println("</TABLE>");		
		out.println("<HR><A HREF=\"rwconfig\">Back</A><BR>");
		// Submits to page 5, carrying the section name that page3 set.
		nextPage(5);
		keepSection();
	}

	private void page5( HttpServletRequest req )
	{	
		int page = 1;
		// The section comes from the hidden field that page4 wrote.
		section = req.getParameter("Section");
		for( int i=0; i< persistentList.length; i++ ) {
			if( !setIniVal(req, persistentList[i]) ) {
				page = 2;
				break;
			}
		}

		if( page == 1 ) {
			try {
				RwDatabase.saveIni(INI);
				out.println ("<H2>Section saved</H2>");
			} 
			catch (IOException e) {
				out.println("<H2>" + e + "</H2>");
				page = 2;
			}
		}
		out.println("<FORM METHOD=\"POST\" ACTION=\"rwconfig\">");
		nextPage(page);
		keepSection();
		out.println("<BR><BR><INPUT TYPE=\"submit\" VALUE=\"Continue\">");
		out.println("</FORM>");
	}

	private void page6( HttpServletRequest req )
	{
		int page = 1;
		section = req.getParameter("Section");
		if( section != null && section.length() != 0 ) {
			// Removes the whole section and rewrites the file. A blank name or a failed write
			// sends Continue to page 2.
			INI.remove( section );
			try {
				RwDatabase.saveIni(INI);
				out.println ("<H2>Section '" + escapeHtml(section) + "' deleted</H2>");
			} 
			catch (IOException e) {
				out.println("<H2>" + e + "</H2>");
				page = 2;
			}
		} else {
			out.println ("<H2>Section name must be specified</H2>");
			page = 2;
		}
		// No section is carried, so continuing to page 2 shows an unfilled form.
		out.println("<FORM METHOD=\"POST\" ACTION=\"rwconfig\">");
		nextPage(page);
		out.println("<BR><BR><INPUT TYPE=\"submit\" VALUE=\"Continue\">");
		out.println("</FORM>");
	}

	private void genInputField( RwEntry e )
	{
		// Each entry opens a new table row unless sameRow keeps it beside the previous one.
		if( e.sameRow == false ) {
			out.println("<TR>");
		}

		// entry types: 0 = text, 1 = password, 2 = checkbox
		String type = "text";
		switch( e.type ) {
		case RwEntry.RW_TYPE_TEXT:
			type = "text";
			break;
		case RwEntry.RW_TYPE_PASSWORD:
			type = "password";
			break;
		case RwEntry.RW_TYPE_CHECKBOX:
			type = "checkbox";
			break;
		}
		out.println("<TD>" + e.getDesc() + "<TD>"
			+ "<input type=\"" + type + "\" name=\""
			+ e.name + "\" size=\"20\"");

		// The shown value is the current section name for the Section entry, and the value stored
		// under that section for any other entry. A missing or blank value falls back to the
		// entry's default.
		String value = null;
		if( e.name.equals ("Section")) {
			value = section;
		} else if( section != null) {
			value = INI.getValue(section, e.name);
		} 

		if( value == null || value.length() == 0 ) {
			value = e.defaultVal;
		}
		// A checkbox is ticked whenever a value results. A password is never echoed, so a blank
		// password field on submit means setIniVal keeps the stored one.
		if( value != null ) {
			if( e.type == RwEntry.RW_TYPE_CHECKBOX ) {
				out.println("CHECKED");
			} else if( e.type != RwEntry.RW_TYPE_PASSWORD ) {
				out.println(" value=\"" + escapeHtml(value) + "\"");
			}
		}

		out.println("></TD>" );
	}

	private boolean setIniVal( HttpServletRequest req, RwEntry e ) 
	{
		// Returns false only when a mandatory entry is blank, after printing the error. The caller
		// then stops and routes back to page 2.
		String val = req.getParameter(e.name);
		if( val == null || val.length() == 0 ) {
			if( e.mandatory == true ) {
				out.println("Error: " + e.getDesc() + " must be specified");
				return false;
			}
			// a password is never sent to the browser, so a blank one keeps the stored one
			if( e.type == RwEntry.RW_TYPE_PASSWORD && INI.getValue(section, e.name) != null )
				return true;
			// Other blank entries are stored as empty strings, for example an unticked checkbox,
			// which the browser does not send.
			val = "";
		}
		// The Section entry changes the target section name rather than being written as a key.
		if( e.name.equals ("Section")) {
			section = val;
		} else {
			INI.setValue(section, e.name, val );
		}
		return true;
	}

	// Escapes text for output inside HTML content or a quoted attribute.
	private static String escapeHtml( Object text )
	{
		// Null becomes the text null. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
		String s = String.valueOf(text);
		StringBuilder sb = new StringBuilder(s.length());
		for( int i=0; i< s.length(); i++ ) {
			char c = s.charAt(i);
			switch( c ) {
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
}
