/*
 * Pulls the window ids and the secure id out of hidden form inputs in a page's HTML so they can be
 * sent back in later form posts. parse applies one pattern per field and keeps the first match; a
 * field that is absent stays null, and no-refresh is always X.
 */
package com.garravan.irt.service.webpagescraping;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

public final class SapWdParameters {

    /**
     * Each pattern needs name before value with exactly one space between them, and the lazy group
     * stops at the first closing quote.
     */
    private static final Pattern SAP_WD_APPWNDID_PATTERN = Pattern.compile("name=\"sap-wd-appwndid\" value=\"(.*?)\"");
    private static final Pattern SAP_WD_CLTWNDID_PATTERN = Pattern.compile("name=\"sap-wd-cltwndid\" value=\"(.*?)\"");
    private static final Pattern SAP_WD_SECURE_ID_PATTERN = Pattern.compile("name=\"sap-wd-secure-id\" value=\"(.*?)\"");


    private String sapWdAppwndid = null;

    private String sapWdCltwndid = null;

    private final String sapWdNoRefresh = "X";

    private String sapWdSecureId = null;

    private SapWdParameters() {
    }

    public static SapWdParameters parse(String html) {
        SapWdParameters sapWdParameters = new SapWdParameters();

        Matcher matcher = SAP_WD_APPWNDID_PATTERN.matcher(html);
        if (matcher.find()) {
            sapWdParameters.sapWdAppwndid = matcher.group(1);
        }

        matcher = SAP_WD_CLTWNDID_PATTERN.matcher(html);
        if (matcher.find()) {
            sapWdParameters.sapWdCltwndid = matcher.group(1);
        }

        matcher = SAP_WD_SECURE_ID_PATTERN.matcher(html);
        if (matcher.find()) {
            // Only the secure id is HTML-unescaped, so an entity inside it is posted as the plain
            // character.
            sapWdParameters.sapWdSecureId = StringEscapeUtils.unescapeHtml4(matcher.group(1));
        }
        return sapWdParameters;
    }

    public String getSapWdAppwndid() {
        return sapWdAppwndid;
    }

    public String getSapWdCltwndid() {
        return sapWdCltwndid;
    }

    public String getSapWdNoRefresh() {
        return sapWdNoRefresh;
    }

    public String getSapWdSecureId() {
        return sapWdSecureId;
    }
}
