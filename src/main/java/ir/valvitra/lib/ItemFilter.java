/*
 * Two yes/no checks made against an XmlPullParser position and a tag list.
 */
package ir.valvitra.lib;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public interface ItemFilter {
    boolean is_accepted(XmlPullParser xpp, ArrayList<String> tags);
    boolean should_continue(XmlPullParser xpp, ArrayList<String> tags);
}
