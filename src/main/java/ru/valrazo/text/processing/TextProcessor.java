/*
 * Builds the HTML page wrapper for showing a post in a web view and rewrites the post's HTML to
 * fit that view. header/simpleHeader and processTheme produce the page head, touch-handling script
 * and theme CSS, while process edits a StringContainer in place. It strips chosen inline style
 * properties, shrinks img tags to the available width, points image sources at local files, and
 * swaps YouTube iframes and objects for sized player markup. Options come from the static fields
 * of TextSettings and from ValraZo.getSettings(). processTagWidth and the static styleProcessor
 * pass data through the shared static arrays styleChange and changed.
 */
package ru.valrazo.text.processing;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.melvono.common.logs.Logs;
import ru.brisarex.RegexpTools;
import ru.brisarex.string.StringContainer;
import ru.valrazo.ValraZo;
import ru.valrazo.data.StorageTools;
import ru.valrazo.model.FontFamily;

public final class TextProcessor {
    /**
     * Each HTML attribute has a double-quoted and a single-quoted pattern, and callers try both in
     * turn. Group 1 is the raw attribute value.
     */
    static final Pattern stylePattern = Pattern.compile("style=\"([^\"]*)\"");
    static final Pattern stylePattern2 = Pattern.compile("style='([^']*)'");
    static final Pattern embedPattern = Pattern.compile("<embed[^>]*>");
    static final Pattern heightPattern = Pattern.compile("height=\"([^\"]*)\"");
    static final Pattern heightPattern2 = Pattern.compile("height='([^']*)'");
    static final Pattern widthPattern = Pattern.compile("width=\"([^\"]*)\"");
    static final Pattern widthPattern2 = Pattern.compile("width='([^']*)'");
    static final Pattern srcPattern = Pattern.compile("src=\"([^\"]*)\"");
    static final Pattern srcPattern2 = Pattern.compile("src='([^']*)'");
    /**
     * The style-property patterns capture a value up to the next ';' or quote, so deleting a match
     * leaves its ';' behind: "width: 300px; color: red" becomes "; color: red". The padding and
     * margin patterns also cover forms such as padding-left.
     */
    static final Pattern paddingStylePattern = Pattern.compile("padding[^:]*:[\\s]*([^;\"']*)");
    static final Pattern marginStylePattern = Pattern.compile("margin[^:]*:[\\s]*([^;\"']*)");
    static final Pattern widthStylePattern = Pattern.compile("width:[\\s]*([^;\"']*)");
    static final Pattern heightStylePattern = Pattern.compile("height:[\\s]*([^;\"']*)");
    static final Pattern fontSizePattern = Pattern.compile("font-size:[\\s]*([^;\"']*)");
    static final Pattern fontFamilyPattern = Pattern.compile("font-family:[\\s]*([^;\"']*)");
    static final Pattern colorPattern = Pattern.compile("color:[\\s]*([^;\"']*)");
    static final Pattern backgroundColorPattern = Pattern.compile("background-color:[\\s]*([^;\"']*)");
    static final Pattern backgroundPattern = Pattern.compile("background:[\\s]*([^;\"']*)");

    /**
     * Replaces every match with nothing, so RegexpTools.process with this processor deletes each
     * occurrence of a pattern.
     */
    static final RegexpTools.StringProcessor deleteProcessor = new RegexpTools.StringProcessor() {
        @Override
        public String process(Matcher from) {
            return "";
        }
    };
    /**
     * These are single-element arrays so the anonymous styleProcessor can share them with
     * processTagWidth. processTagWidth writes the CSS to prepend and clears the flag, then reads
     * the flag after styleProcessor runs. Their values only mean something during one
     * processTagWidth call.
     */
    static final String[] styleChange = new String[]{""};
    static boolean[] changed = new boolean[1];
    /**
     * Rewrites a matched style attribute. It removes any width and height declarations, puts
     * styleChange[0] in front, and always writes the result with single quotes. It sets changed[0]
     * so processTagWidth knows not to add a second style attribute.
     */
    static final RegexpTools.StringProcessor styleProcessor = new RegexpTools.StringProcessor() {
        @Override
        public String process(Matcher m) {
            changed[0] = true;
            String style = m.group(1);
            style = RegexpTools.process(style, widthStylePattern, deleteProcessor).toString();
            style = RegexpTools.process(style, heightStylePattern, deleteProcessor).toString();
            return " style='" + styleChange[0] + style + "'";
        }
    };

    public static String htmlFooter() {
        return "</body></HTML>";
    }

    @SuppressWarnings("deprecation")
    public static String processTheme(boolean justify, boolean bold, String theme, int lineHeight) {
        FontFamily fontFamily = ValraZo.getSettings().fontFamily;
        StringBuilder add = new StringBuilder();

        if (fontFamily != FontFamily.DEFAULT) {
            add.append("font-family: ").append(fontFamily.cssName).append("; ");
        }
        if (justify) {
            add.append("text-align: justify; ");
        }
        if (bold) {
            add.append("font-weight: bolder; ");
        }
        if (lineHeight != 125) {
            add.append("line-height: ").append(lineHeight).append("%; ");
        }
        add.append("word-wrap: break-word; ");
        return theme.replace("$ADD$", add)
                .replaceAll("\\$PADDING", TextSettings.webViewScale * ValraZo.getSettings().padding + "px") + "* {\n" +
                "\t-webkit-tap-highlight-color: rgba(0, 0, 0, 0);\t\n" +
                "}";
    }

    /**
     * Produces the same page head and body opening as header, but fills only $BASE$. The $SCRIPT$
     * and $STYLE$ placeholders are left in the returned text.
     */
    public static String simpleHeader(String base) {
        return ("<html>" +
                "<head>" +
                "<base href=\"$BASE$\" />" +
                "<script type=\"text/javascript\">$SCRIPT$</script>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "<style type=\"text/css\">$STYLE$</style>" +
                "</head>" +
                "<body ontouchstart=\"_click(event); return checkClick(event, 'touchstart');\" ontouchend=\"return checkClick(event, 'touchend')\" onmouseup=\"return checkClick(event, 'mouseup')\">" +
                "<script type='text/javascript'>" +
                "topProcessed=true; bottomProcessed = true; " +
                "document.body.style.paddingTop=helper.getTopBarHeight(); " +
                "document.body.style.paddingBottom=helper.getBottomBarHeight(); " +
                "</script>"
        ).replace("$BASE$", base);
    }

    /**
     * The script placed in the head holds two helpers. _click records the title of a tapped image
     * so that showTitle can pass it to helper. checkClick walks up from the event target to find
     * an enclosing A element. It returns true when helper.onEvent does or when the target is
     * inside a link.
     */
    public static String header(boolean justify, boolean bold, String theme, String base, int lineHeight) {
        return ("<html>" +
                "<head>" +
                "<base href=\"$BASE$\" />" +
                "<script type=\"text/javascript\">$SCRIPT$</script>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "<style type=\"text/css\">$STYLE$</style>" +
                "</head>" +
                "<body ontouchstart=\"_click(event); return checkClick(event, 'touchstart');\" ontouchend=\"return checkClick(event, 'touchend')\" onmouseup=\"return checkClick(event, 'mouseup')\">" +
                "<script type='text/javascript'>" +
                "topProcessed=true; bottomProcessed = true; " +
                "document.body.style.paddingTop=helper.getTopBarHeight(); " +
                "document.body.style.paddingBottom=helper.getBottomBarHeight(); " +
                "</script>")
                .replace("$SCRIPT$", "var lastTitle;\n" +
                        "function _click(e) { if (e.target.tagName.toUpperCase() == 'IMG') { lastTitle = e.target.title; } }\n" +
                        "function showTitle() { helper.showTitle(lastTitle); }\n" +
                        " function checkClick(e, evName) {\n" +
                        "        var cur = e.target;\n" +
                        "        var link = false;\n" +
                        "        while (cur != null) {\n" +
                        "            if (cur.tagName == \"A\") {\n" +
                        "                link = true;\n" +
                        "                break;\n" +
                        "            }\n" +
                        "            cur = cur.parentNode;\n" +
                        "        }\n" +
                        "        return helper.onEvent(evName, link) || link;\n" +
                        "}\n")
                .replace("$BASE$", base)
                .replace("$STYLE$", TextProcessor.processTheme(justify, bold, theme, lineHeight));
    }


    @SuppressWarnings("deprecation")
    public synchronized static void process(StringContainer text, final long postId, final int imagesStatus) {
        if ((TextSettings.optimize || TextSettings.ignoreFontSize || TextSettings.ignoreFontFamily || TextSettings.ignoreColors) && text != null) {
            // This local processor hides the static styleProcessor field. It only deletes
            // properties, removing colors, font size, font family or width/padding/margin
            // according to the matching TextSettings flag.
            RegexpTools.SpecialProcessor styleProcessor = new RegexpTools.SpecialProcessor() {
                @Override
                public String process(StringContainer m, int start, int end) {
                    String style = m.substring(start, end);
                    if (TextSettings.ignoreColors) {
                        style = RegexpTools.process(style, colorPattern, deleteProcessor).toString();
                        style = RegexpTools.process(style, backgroundPattern, deleteProcessor).toString();
                        style = RegexpTools.process(style, backgroundColorPattern, deleteProcessor).toString();
                    }
                    if (TextSettings.ignoreFontSize) {
                        style = RegexpTools.process(style, fontSizePattern, deleteProcessor).toString();
                    }
                    if (TextSettings.ignoreFontFamily) {
                        style = RegexpTools.process(style, fontFamilyPattern, deleteProcessor).toString();
                    }
                    if (TextSettings.optimize) {
                        style = RegexpTools.process(style, widthStylePattern, deleteProcessor).toString();
                        style = RegexpTools.process(style, paddingStylePattern, deleteProcessor).toString();
                        style = RegexpTools.process(style, marginStylePattern, deleteProcessor).toString();
                    }
                    return style;
                }
            };
            RegexpTools.process(text, "style=\"", "\"", styleProcessor);
            RegexpTools.process(text, "style='", "'", styleProcessor);
        }
        if (Logs.enabled) Logs.d("TextProcessor", "now webViewWidth=" + TextSettings.webViewWidth);
        // The target width in CSS pixels is a fixed 460 before the view width is known. Otherwise
        // it is view width divided by scale, minus 16, minus padding on both sides. For example,
        // 1080 / 2.0 = 540, then 540 − 16 − (int)(2.0×10×2) gives 484.
        final int width;
        if (TextSettings.webViewWidth == 0) {
            width = 460;
        } else {
            width = (int) (TextSettings.webViewWidth / TextSettings.webViewScale) - 16 - (int) (TextSettings.webViewScale * ValraZo.getSettings().padding * 2);
        }
        if (text != null) {
            RegexpTools.SpecialProcessor sizeProcessor = new RegexpTools.SpecialProcessor() {
                @Override
                public String process(StringContainer b, int start, int end) {
                    String tag = b.substring(start, end);
                    // Tags that reference one fixed image address are replaced with an empty
                    // string. Every other img tag goes through processTagWidth.
                    return tag.contains("http://www.gazeta.ru/i/t.gif") ? "" : processTagWidth(tag, "img", width);
                }
            };
            RegexpTools.process(text, "<img", ">", sizeProcessor);
        }
        if (imagesStatus != 0) {
            final String postDir = StorageTools.getPostSdFolder(postId);
            final String dir = postDir + "/";
            final String imgPrefix = "file://" + dir;
            final RegexpTools.StringProcessor prc = new RegexpTools.StringProcessor() {
                @Override
                public String process(Matcher from) {
                    try {
                        return "src=\"" + imgPrefix + StorageTools.getFileName(from.group(1), imagesStatus) + "\"";
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            RegexpTools.SpecialProcessor processor = new RegexpTools.SpecialProcessor() {
                @Override
                public String process(StringContainer b, int start, int end) {
                    String s = b.substring(start, end);
                    s = RegexpTools.process(s, RegexpTools.srcPattern, prc).toString();
                    s = RegexpTools.process(s, RegexpTools.srcPattern2, prc).toString();
                    return s;
                }
            };
            RegexpTools.process(text, "<img", ">", processor);
        }
        processYoutube(width, text);
    }


    /**
     * Chooses the RSS source or the cache source for the post body. Both are given the same
     * imageStatus.
     */
    public static StringContainer getContent(boolean rss, long postId, int imageStatus) {
        return (rss ? TextSourceHelper.getRssContent(postId, imageStatus) : TextSourceHelper.getCacheContent(postId, imageStatus));
    }

    /**
     * Returns the first value that parses as an int, trying the patterns in order. A value such as
     * "100%" makes parseInt throw, and the exception is swallowed so the next pattern is tried. If
     * no pattern gives a number the result is -1, which callers read as "size unknown".
     */
    private static int getInt(String tag, int gr, Pattern... patterns) {
        for (Pattern pattern : patterns) {
            try {
                Matcher m = pattern.matcher(tag);
                if (m.find()) return Integer.parseInt(m.group(gr));
            } catch (Exception e) {
                //ignored
            }
        }
        return -1;
    }

    /**
     * Returns the group of the first pattern that finds a match, or null when none does.
     */
    private static String getString(String tag, int gr, Pattern... patterns) {
        for (Pattern pattern : patterns) {
            try {
                Matcher m = pattern.matcher(tag);
                if (m.find()) return m.group(gr);
            } catch (Exception e) {
                //ignored
            }
        }
        return null;
    }


    /**
     * Builds replacement markup for a YouTube video tag. Without a src it returns null. For a src
     * that is neither a /v/ nor an /embed/ YouTube URL it returns an empty string. For a video
     * already in processed it returns null. A new video gets a table with the player and a play
     * link sized to width w.
     */
    private static String processYoutubeTag(int w, String tag, String tagName, Set<YouTubeVideo> processed) {
        String src = getString(tag, 1, srcPattern, srcPattern2);
        if (src == null) return null;
        String s;
        int idx = src.indexOf("://www.youtube.com/v/");
        if (idx != -1) {
            int endIdx = src.indexOf("?", idx);
            if (endIdx == -1) endIdx = src.length();
            // The video id is the text after the marker up to the first '?' or the end:
            // ".../v/abc123?hl=en" gives "abc123".
            String videoId = src.substring(idx + "://www.youtube.com/v/".length(), endIdx);
            int width = getInt(tag, 1, widthPattern, widthPattern2);
            int height = getInt(tag, 1, heightPattern, heightPattern2);
            // When either size is missing, both fall back to 640×385, so the aspect ratio always
            // comes from one source.
            if (width == -1 || height == -1) {
                width = 640;
                height = 385;
            }
            YouTubeVideo vid = new YouTubeVideo(videoId);
            if (!processed.contains(vid)) {
                processed.add(vid);
                int newWidth = Math.min(width, w);
                // Scales the height by the same factor as the width. With w = 484, 640×385 becomes
                // 484 wide and (484/640)×385 = 291.16, truncated to 291.
                int newHeight = (int) (((double) newWidth / width) * height);
                s = "<table border='0' cellpadding='0' cellspacing='0' width=\"$WIDTH$\"><tr><td><object width=\"$WIDTH$\" height=\"$HEIGHT$\"><param name=\"movie\" value=\"http://www.youtube.com/v/$VIDEO_ID$\"></param><embed src=\"http://www.youtube.com/v/$VIDEO_ID$\" type=\"application/x-shockwave-flash\" wmode=\"transparent\" width=\"$WIDTH$\" height=\"$HEIGHT$\"></embed></object><br/><center><a href='javascript: helper.playVideo(\"$VIDEO_JS$\")'><img src='content://ru.valrazo.beta.prefix.res/drawable/youtube' width='64' height='64' border='0'/></a></center></td></tr></table>"
                        .replaceAll("\\$VIDEO_ID\\$", Matcher.quoteReplacement(urlComponent(videoId)))
                        .replaceAll("\\$VIDEO_JS\\$", Matcher.quoteReplacement(jsString(videoId)))
                        .replaceAll("\\$WIDTH\\$", "" + newWidth)
                        .replaceAll("\\$HEIGHT\\$", "" + newHeight);
            } else s = null;
        } else {
            // The /embed/ form is handled the same way as /v/, and both produce the same /v/
            // player markup.
            idx = src.indexOf("://www.youtube.com/embed/");
            if (idx != -1) {
                int endIdx = src.indexOf("?", idx);
                if (endIdx == -1) endIdx = src.length();
                String videoId = src.substring(idx + "://www.youtube.com/embed/".length(), endIdx);
                int width = getInt(tag, 1, widthPattern, widthPattern2);
                int height = getInt(tag, 1, heightPattern, heightPattern2);
                if (width == -1 || height == -1) {
                    width = 640;
                    height = 385;
                }
                YouTubeVideo vid = new YouTubeVideo(videoId);
                if (!processed.contains(vid)) {
                    processed.add(vid);
                    int newWidth = Math.min(width, w);
                    int newHeight = (int) (((double) newWidth / width) * height);
                    s = "<table border='0' cellpadding='0' cellspacing='0' width=\"$WIDTH$\"><tr><td><object width=\"$WIDTH$\" height=\"$HEIGHT$\"><param name=\"movie\" value=\"http://www.youtube.com/v/$VIDEO_ID$\"></param><embed src=\"http://www.youtube.com/v/$VIDEO_ID$\" type=\"application/x-shockwave-flash\" wmode=\"transparent\" width=\"$WIDTH$\" height=\"$HEIGHT$\"></embed></object><br/><center><a href='javascript: helper.playVideo(\"$VIDEO_JS$\")'><img src='content://ru.valrazo.beta.prefix.res/drawable/youtube' width='64' height='64' border='0'/></a></center></td></tr></table>"
                            .replaceAll("\\$VIDEO_ID\\$", Matcher.quoteReplacement(urlComponent(videoId)))
                            .replaceAll("\\$VIDEO_JS\\$", Matcher.quoteReplacement(jsString(videoId)))
                            .replaceAll("\\$WIDTH\\$", "" + newWidth)
                            .replaceAll("\\$HEIGHT\\$", "" + newHeight);
                } else s = null;
            } else s = "";
        }
        return s;
    }


    /**
     * UTF-8 is a charset every Java platform must support, so the catch is never expected to run.
     */
    private static String urlComponent(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private static String jsString(String value) {
        StringBuilder b = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
                b.append(c);
            } else {
                b.append(String.format("\\u%04x", (int) c));
            }
        }
        return b.toString();
    }

    /**
     * One processed set is shared by both passes, so a video found in an iframe and again in an
     * object is rendered only once. Every later copy gets null.
     */
    private static void processYoutube(final int w, StringContainer text) {
        final Set<YouTubeVideo> processed = new HashSet<YouTubeVideo>();
        RegexpTools.process(text, "<iframe", "</iframe>", new RegexpTools.SpecialProcessor() {

            @Override
            public String process(StringContainer s, int start, int end) {
                String iframe = s.substring(start, end);
                return processYoutubeTag(w, iframe, "iframe", processed);
            }
        });
        RegexpTools.process(text, "<object", "</object>", new RegexpTools.SpecialProcessor() {

            @Override
            public String process(StringContainer s, int start, int end) {
                String object = s.substring(start, end);
                Matcher matcher = TextProcessor.embedPattern.matcher(object);
                // Only the first embed tag inside an object is checked. An object with no embed
                // yields null.
                return matcher.find() ? processYoutubeTag(w, matcher.group(), "object", processed) : null;
            }
        });
    }


    /**
     * If the tag's own width is at most the limit, the tag is returned unchanged. Without both
     * sizes it gets max-width instead. Otherwise it is scaled down: 800×600 with a limit of 484
     * gives "width: 484px; height: 363px; ". The width and height attributes are then removed, and
     * the new CSS is merged into an existing style attribute.
     */
    private static String processTagWidth(final String _tag, final String tagName, final int width) {
        changed[0] = false;
        String tag = _tag;
        int w = getInt(tag, 1, widthPattern, widthPattern2);
        int h = getInt(tag, 1, heightPattern, heightPattern2);
        if (w == -1 || h == -1) {
            styleChange[0] = "max-width: " + width + "px; ";
        } else {
            if (w <= width) {
                return tag;
            }
            int newWidth = Math.min(w, width);
            int newHeight = (int) (((double) newWidth / w) * h);
            styleChange[0] = "width: " + newWidth + "px; height: " + newHeight + "px; ";
        }
        tag = RegexpTools.process(tag, widthPattern, deleteProcessor).toString();
        tag = RegexpTools.process(tag, widthPattern2, deleteProcessor).toString();
        tag = RegexpTools.process(tag, heightPattern, deleteProcessor).toString();
        tag = RegexpTools.process(tag, heightPattern2, deleteProcessor).toString();
        tag = RegexpTools.process(tag, stylePattern, styleProcessor).toString();
        StringBuilder last = RegexpTools.process(tag, stylePattern2, styleProcessor);
        if (!changed[0]) {
            // When there was no style attribute, a new one is inserted right after "<" plus the
            // tag name. For img that is index 4.
            last.insert(tagName.length() + 1, " style='" + styleChange[0] + "'");
        }
        tag = last.toString();
        return tag;
    }

}
