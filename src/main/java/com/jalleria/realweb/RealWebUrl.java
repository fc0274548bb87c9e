/*
 * Splits a request's path info into its section, command and last segment once per request, and
 * fails when the section is empty.
 */
package com.jalleria.realweb;

import javax.servlet.http.HttpServletRequest;

/** A request's path info, /SECTION/COMMAND, where the command's last segment is the page. */
public class RealWebUrl {
    public final String section;
    public final String command;
    public final String page;
    public final boolean debug;
    public final int reqNo;

    public RealWebUrl(HttpServletRequest req, int reqNo) throws RealWebException {
        // Drops the leading slash; null path info becomes "", which the section check rejects.
        String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        int slash = path.indexOf('/');
        section = slash < 0 ? path : path.substring(0, slash);
        if (section.isEmpty()) throw new RealWebException("No section in the URL");
        // "/shop/IMAGES/logo.png" gives section "shop", command "IMAGES/logo.png" and page
        // "logo.png"; "/shop" gives an empty command and page.
        command = slash < 0 ? "" : path.substring(slash + 1);
        page = command.substring(command.lastIndexOf('/') + 1);
        // The parameter only has to be present, as in "?debug" with no value.
        debug = req.getParameter("debug") != null;
        this.reqNo = reqNo;
    }
}
