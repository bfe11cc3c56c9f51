package app.prefs;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract class XmlSkipper {
    // Advances the parser past the end of the current element, including all of its children
    static void skipSubtree(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Must be called on a START_TAG. Its end tag has the same depth, so the loop stops exactly
        // there, or at end of document.
        int outerDepth = parser.getDepth();
        int type;
        while ((type=parser.next()) != XmlPullParser.END_DOCUMENT
               && (type != XmlPullParser.END_TAG
                       || parser.getDepth() > outerDepth)) {
        }
    }
}
