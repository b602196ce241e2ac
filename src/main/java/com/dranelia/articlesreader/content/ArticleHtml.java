/*
 * Builds the HTML page for one article as a single string. buildArticlePage reads the read mode
 * and current server name. It then assembles a head with a viewport tag and the stylesheet from
 * buildStyleSheet, and a body with the preview image, a server-colored divider, the escaped title
 * and date, the perex and content, and a centered discussion link. Colors from resources are
 * turned into CSS hex by toCssColor, and pixel sizes go through dpToPx so spacing scales with
 * screen density. All methods are static and keep no state.
 */
package com.dranelia.articlesreader.content;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dranelia.articlesreader.app.ReaderApp;
import com.dranelia.articlesreader.prefs.ReadSettings;
import com.dranelia.cdrdiit.R;

/**
 * Builds HTML documents for the article view.
 */
public class ArticleHtml {

    /**
     * Converts a dp value to a px for the current device.
     *
     * @param dp dp unit value.
     * @param context current context.
     * @return px equivalent of the dp value.
     */
    public static int dpToPx(float dp, Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int dpi = metrics.densityDpi;
        // Scales by density relative to the 160 dpi baseline and truncates toward zero; for
        // example 3 dp on a 480 dpi screen gives 3.0 * 3 = 9 px, and 2.5 dp on a 240 dpi screen
        // gives 3.75, returned as 3.
        float dpiScaled = dpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return (int) (dpiScaled * dp);
    }

    /**
     * Returns a minimal stylesheet. The color represents the theme's text color.
     *
     * @return stylesheet html text.
     */
    private static String buildStyleSheet(int theme) {

        StringBuilder style = new StringBuilder();
        style.append("<style type=\"text/css\">");
        // Black is the default for day mode and any unknown theme; only MODE_NIGHT switches links,
        // table text and table borders to white.
        String color = "black";

        switch (theme) {
            case ReadSettings.MODE_NIGHT:
                style.append("a {color: white;}");
                color = "white";
                break;

            default:
                break;
        }
        style.append("img { max-width: 100%; height: auto !important; }");
        style.append("div { max-width: 100%; height: auto; }");
        // The chosen color is spliced in twice, for table text and the border, so both follow the
        // theme.
        style.append("table { max-width: 100%; height: auto; color: ").append(color);
        style.append("; border: 1px solid ").append(color).append("; }");
        style.append(" table img { max-width: 100%; height: auto; }");

        // On API 10 and below iframes are collapsed to zero size instead of being scaled to the
        // page width.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            style.append("iframe { width: 0px; height: 0px; }");
        } else {
            style.append("iframe { max-width: 100%; height: auto; }");
        }
        style.append(".filtered_html .scrollable, #tinymce .scrollable {")
             .append("\n    width: auto;")
             .append("\n    overflow-x: auto;")
             .append("\n}");
        style.append("</style>");

        return style.toString();
    }

    private static String resolveColorHex(Context context, int colorResId) {

        String color = context.getResources().getString(colorResId);
        return toCssColor(color);
    }

    private static String buildThemedDivider(Context context, String serverName) {

        // The divider color depends on the current server, through the primary color resource that
        // the application returns for that name.
        String color = resolveThemeColor(context, serverName);

        return "<hr style=\"border-color: " + color
                       + "; border-style: solid; padding: 0px; margin: 0px; border-width: "
                       + dpToPx(3f, context)
                       + "px;\">";
    }

    private static String buildColoredDivider( Context context
                                             , String color
                                             , int height
                                             ){
        // The height argument is in dp and becomes the border width in pixels, so the rule's
        // thickness scales with screen density.
        return "<hr style=\"border-color: " + color
                                            + "; border-style: solid; padding: 0px; margin: 0px; border-width: "
                                            + dpToPx(height, context)
                                            + "px;\">";

    }

    /**
     * Builds an html representation of an article, including embedded style, text,media,
     * and formatting information.
     *
     * @param context current context.
     * @param discussionUrl the article's discussion page, linked below the article.
     * @param previewUrl source of the article image.
     * @param content the article's html text.
     * @param title article title or header.
     * @param perex the article's summary, shown above its text.
     * @param date a formatted string representation of the article data.
     * @return String html representation of an article, including style, text, and formatting.
     */
    public static String buildArticlePage( Context context
                                         , String discussionUrl
                                         , String previewUrl
                                         , String content
                                         , String title
                                         , String perex
                                         , String date
                                         ) {

        int theme = ReadSettings.getReadMode(context);
        String serverName = ((ReaderApp) context.getApplicationContext()).getCurrentServerName();

        String divider = buildThemedDivider(context, serverName);
        // The divider above the discussion link uses the platform's darker gray in every read
        // mode, not the server color.
        String nightColorHex = resolveColorHex(context, android.R.color.darker_gray);
        String nightDivider = buildColoredDivider(context, nightColorHex, 3);
        // A null preview URL yields an empty src attribute, and a non-null one is HTML-escaped so
        // quotes cannot end the attribute early.
        String titleImg = "<img style=\"display: inline; height: auto; width: 100%;\" src=\""
                + TextUtils.htmlEncode(previewUrl != null ? previewUrl : "") + "\" />";

        StringBuilder articleBuilder = new StringBuilder();
        articleBuilder.append("<head>\n    ")
                .append( "<meta name=\"viewport\" content=\"width=device-width,"
                        + " user-scalable=no\" />")
                .append(buildStyleSheet(theme))
                .append("</head>")
                .append("<body style=\"")
                .append("margin: 0;")
                .append(" padding: 0;")
                .append("\">")
        .append(" <font color='").append(textColorFor(theme)).append("'>")
        .append(titleImg)
        .append(divider)
        .append(buildPaddingDiv(context, serverName))
        .append("<h2 style=\"margin-bottom: ")
        .append(dpToPx(25f, context)).append("px;\">")
        .append(TextUtils.htmlEncode(title != null ? title : "")).append("</h2>")
        .append("<font style=\"font-size: small;\">")
        .append(TextUtils.htmlEncode(date != null ? date : "")).append("</font>")
        .append(" </br>").append("<h4>").append(perex).append("</h4>").append(content);
        // The closing tags must follow the content in this order: the first closes the div from
        // buildPaddingDiv and the second closes the colored font tag, so the discussion link below
        // gets neither padding nor the text color.
        articleBuilder.append("</div>").append("</font>");
        articleBuilder.append(nightDivider)
                .append("<div style=\"text-align: center; padding-top: ")
                .append(dpToPx(10f, context))
                .append("; padding-bottom: ")
                .append(dpToPx(10f, context))
                .append(";\">")
                .append("<a href=\"").append(TextUtils.htmlEncode(discussionUrl != null ? discussionUrl : "")).append("\">")
                .append(context.
                        getString(R.string.discussion_link))
                .append("</a>")
                .append("</div>");
        articleBuilder.append("</body>");

        return articleBuilder.toString();
    }

    private static String toCssColor(String s) {
        // Drops the first three characters and prefixes a hash, which assumes an eight-digit
        // string with a leading hash; for example "#ff336699" becomes "#336699", keeping only the
        // last six hex digits.
        return "#" + s.substring(3);
    }

    private static String textColorFor(int readMode) {
        String color;
        // MODE_DAY and the default case both give black, so only MODE_NIGHT gives white text.
        switch (readMode) {
            case ReadSettings.MODE_DAY:
                color = "black";
                break;
            case ReadSettings.MODE_NIGHT:
                color = "white";
                break;
            default:
                color = "black";
                break;
        }
        return color;
    }

    private static String buildPaddingDiv(Context context, String serverName) {
        // Returns only the opening tag; the matching close is appended after the content in
        // buildArticlePage.
        return "<div style=\"padding: 10 20 10 20;\">";
    }

    private static String resolveThemeColor(Context context, String serverName) {
        int resId = ((ReaderApp) context.getApplicationContext()).getPrimaryColor(serverName);
        String colorHex =  context.getResources().getString(resId);
        return toCssColor(colorHex);
    }
}
