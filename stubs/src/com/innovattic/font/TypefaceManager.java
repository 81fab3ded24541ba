// Stand-in for Innovattic's font library (com.innovattic.font.TypefaceManager), which no package
// registry serves. initialize reads res/xml/fonts (<fonts><family name="..." file="fonts/X.ttf"/>)
// and loads each family's Typeface from the assets.
package com.innovattic.font;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public final class TypefaceManager {

    private static final Map<String, Typeface> TYPEFACES = new HashMap<String, Typeface>();

    private TypefaceManager() {
    }

    public static void initialize(Context context, int xmlRes) {
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && "family".equals(parser.getName())) {
                    TYPEFACES.put(parser.getAttributeValue(null, "name"), Typeface.createFromAsset(
                            context.getAssets(), parser.getAttributeValue(null, "file")));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot read fonts", e);
        } finally {
            parser.close();
        }
    }

    /** The Typeface registered under that family name, or null. */
    public static Typeface getTypeface(String name) {
        return TYPEFACES.get(name);
    }
}
