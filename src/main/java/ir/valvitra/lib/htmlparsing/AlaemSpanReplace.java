/*
 * Maps a one-character key, the text of a span.rfdAlaem, to a fixed replacement text wrapped in a
 * jsoup TextNode. A key outside the four entries gives an empty node, so the span's text is
 * dropped.
 */
package ir.valvitra.lib.htmlparsing;

import java.util.HashMap;

import org.jsoup.nodes.TextNode;

public class AlaemSpanReplace {

    private static HashMap<String, String> alaems = new HashMap<String, String>() {{
        put("7", "\u0639\u0644\u06cc\u0647 \u0627\u0644\u0633\u0644\u0627\u0645");
        put("9", "\u0635\u0644\u06cc \u0627\u0644\u0644\u0647 \u0639\u0644\u06cc\u0647 \u0648 \u0622\u0644\u0647");
        put(":", "\u0639\u0644\u06cc\u0647\u0645 \u0627\u0644\u0633\u0644\u0627\u0645");
        put(";", "\u0639\u0644\u06cc\u0647 \u0627\u0644\u0633\u0644\u0627\u0645");
    }};

    public static TextNode replace(String key){
        return new TextNode(alaems.get(key) != null ? alaems.get(key) : "");
    }

}
