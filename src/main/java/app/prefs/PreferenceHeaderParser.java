/*
 * Reads preference XML resources into a caller-supplied list of Header objects, appending them in
 * document order. loadPreferenceHeaders expects a preference-headers root and turns each header
 * element into a Header. loadPreferenceScreen expects a PreferenceScreen root, turns category
 * elements that carry a content attribute into Headers, and recurses into the resource named by
 * each placeholder element. Both fold nested extra elements into a fragment-argument Bundle, take
 * a nested intent element as the Intent, and pass other elements to XmlSkipper.skipSubtree. Parse
 * and I/O failures surface as RuntimeException, and the parser is closed on every path.
 */
package app.prefs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;

import app.settings.header.PrefAttributes;

import com.sa90.onepreference.model.Header;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class PreferenceHeaderParser {
    public static void loadPreferenceScreen(int resId, List<Header> target, Activity host) {
        // Declared outside the try so the finally block can close it even when the root check
        // throws.
        XmlResourceParser xmlParser = null;
        try {
            xmlParser = host.getResources().getXml(resId);
            // The attribute view follows the parser, so each later attribute read sees the element
            // the parser is currently on.
            AttributeSet attributes = Xml.asAttributeSet(xmlParser);

            int element;
            // Advances past the prolog and whitespace to the first start tag. On an empty document
            // it stops at END_DOCUMENT, getName then gives null, and the root check throws.
            do {
                element = xmlParser.next();
            } while(
                    element != XmlPullParser.END_DOCUMENT &&
                    element != XmlPullParser.START_TAG
            );

            String rootTag = xmlParser.getName();
            if (!"PreferenceScreen".equals(rootTag)) {
                throw new RuntimeException(
                        "XML document must start with <PreferenceScreen> tag; found" + rootTag + " at "
                                + xmlParser.getPositionDescription());
            }

            // Depth of the root element; the loop ends at the END_TAG at this depth. Example: with
            // the root at depth 1, a child's closing tag at depth 2 keeps the loop going, and the
            // closing tag at depth 1 ends it.
            int depth = xmlParser.getDepth();
            // One Bundle is reused across headers until it receives an extra; it is then handed to
            // that header and reset to null, so the next header starts with a fresh one.
            Bundle defaults = null;
            while (((element = xmlParser.next()) != XmlPullParser.END_DOCUMENT)
                    && ((element != XmlPullParser.END_TAG) || (xmlParser.getDepth() > depth))) {
                // Only start tags are acted on; end tags and text between elements carry nothing.
                if ((element == XmlPullParser.END_TAG) || (element == XmlPullParser.TEXT)) {
                    continue;
                }

                String name = xmlParser.getName();
                // Suffix matching accepts the category tag with or without a package prefix.
                if ((name != null) && name.endsWith("CustomPreferenceCategory")) {
                    Header header = new Header();
                    // Records the resource the header came from; loadPreferenceHeaders does not
                    // set this.
                    header.xmlRes = resId;

                    TypedArray array = host.obtainStyledAttributes(
                            attributes,
                            PrefAttributes.headerStyleable
                    );
                    // -1 marks a category without an id attribute.
                    header.id = array.getResourceId(
                            PrefAttributes.id,
                            -1
                    );
                    TypedValue tv = array.peekValue(
                            PrefAttributes.categoryTitle
                    );
                    // A title given as a string resource reference has a nonzero resourceId and is
                    // kept as titleRes. A literal title has resourceId 0, so its text is stored
                    // directly. Non-string values leave both fields unset.
                    if (tv != null && tv.type == TypedValue.TYPE_STRING) {
                        if (tv.resourceId != 0) {
                            header.titleRes = tv.resourceId;
                        } else {
                            header.title = tv.string;
                        }
                    }
                    tv = array.peekValue(
                            PrefAttributes.categorySummary
                    );
                    if (tv != null && tv.type == TypedValue.TYPE_STRING) {
                        if (tv.resourceId != 0) {
                            header.summaryRes = tv.resourceId;
                        } else {
                            // The summary is stored as a String, while the title keeps the
                            // CharSequence as given.
                            header.summary = tv.string.toString();
                        }
                    }
                    // 0 stands for no icon.
                    header.iconRes = array.getResourceId(
                            PrefAttributes.categoryIcon,
                            0
                    );
                    header.fragment = array.getString(
                            PrefAttributes.categoryFragment
                    );
                    header.content = array.getString(
                            PrefAttributes.categoryContent
                    );
                    // Every needed value has been copied out, so the TypedArray is returned for
                    // reuse before parsing continues.
                    array.recycle();

                    // Only categories with a content attribute produce a Header; their child
                    // elements are read here.
                    if (header.content != null) {
                        if (defaults == null) {
                            defaults = new Bundle();
                        }

                        // Depth of the category element, so the inner loop stops at the category's
                        // own closing tag rather than the root's.
                        int innerDepth = xmlParser.getDepth();
                        while ((element = xmlParser.next()) != XmlPullParser.END_DOCUMENT
                                && ((element != XmlPullParser.END_TAG) || (xmlParser.getDepth() > innerDepth))) {
                            if ((element == XmlPullParser.END_TAG) || (element == XmlPullParser.TEXT)) {
                                continue;
                            }

                            String it = xmlParser.getName();
                            if (it.equals("extra")) {
                                // parseBundleExtra reads only the attributes of this extra element
                                // into defaults and does not move the parser. The subtree is
                                // therefore skipped next, keeping the depth tracking aligned.
                                host.getResources().parseBundleExtra(
                                        "extra",
                                        attributes,
                                        defaults
                                );
                                XmlSkipper.skipSubtree(
                                        xmlParser
                                );
                            } else if (it.equals("intent")) {
                                // Intent.parseIntent consumes the intent element through its
                                // closing tag, so no skip follows. A later intent element replaces
                                // an earlier one.
                                header.intent = Intent.parseIntent(
                                        host.getResources(),
                                        xmlParser,
                                        attributes
                                );
                            } else {
                                XmlSkipper.skipSubtree(
                                        xmlParser
                                );
                            }
                        }

                        // An empty bundle stays in defaults for the next header. A header without
                        // extras therefore keeps fragmentArguments unset rather than receiving an
                        // empty Bundle.
                        if (defaults.size() > 0) {
                            header.fragmentArguments = defaults;
                            defaults = null;
                        }
                        target.add(header);
                    }
                } else if ((name != null) && name.endsWith("com.sa90.onepreference.widgets.Placeholder")) {
                    // A placeholder pulls in the preferences of another XML resource
                    TypedArray array = host.obtainStyledAttributes(
                            attributes,
                            PrefAttributes.headerStyleable
                    );
                    // The placeholder's content attribute names the XML resource to include.
                    int varId = array.getResourceId(PrefAttributes.categoryContent, 0);
                    array.recycle();
                    // The recursive call appends that resource's headers to the same list here,
                    // between the headers before and after the placeholder. It opens and closes
                    // its own parser, so this one is left where it was.
                    loadPreferenceScreen(varId, target, host);
                    // Moves past the placeholder element so its children are not read as
                    // categories.
                    XmlSkipper.skipSubtree(
                            xmlParser
                    );
                } else {
                    // Unrecognised elements are skipped whole, along with all their children.
                    XmlSkipper.skipSubtree(
                            xmlParser
                    );
                }
            }
        } catch (XmlPullParserException e) {
            // Checked parser exceptions are wrapped so callers need not declare them.
            throw new RuntimeException("Error parsing headers", e);
        } catch (IOException e) {
            throw new RuntimeException("Error parsing headers", e);
        } finally {
            if (xmlParser != null) {
                xmlParser.close();
            }
        }
    }
    /**
     * Performs the same walk as loadPreferenceScreen, with two differences. Every header element
     * becomes a Header, using the header title, summary, icon and fragment attributes. No content
     * attribute or placeholder is handled, and xmlRes is left unset.
     */
    public static void loadPreferenceHeaders(int resId, List<Header> target, Activity host) {
        XmlResourceParser xmlParser = null;
        try {
            xmlParser = host.getResources().getXml(resId);
            AttributeSet attributes = Xml.asAttributeSet(xmlParser);

            int element;
            do {
                element = xmlParser.next();
            } while(
                    element != XmlPullParser.END_DOCUMENT &&
                    element != XmlPullParser.START_TAG
            );

            String rootTag = xmlParser.getName();
            if (!"preference-headers".equals(rootTag)) {
                throw new RuntimeException(
                        "XML document must start with <preference-headers> tag; found" + rootTag + " at "
                                + xmlParser.getPositionDescription());
            }

            int depth = xmlParser.getDepth();
            Bundle defaults = null;
            while(
                    ((element = xmlParser.next()) != XmlPullParser.END_DOCUMENT) &&
                            (
                                (element != XmlPullParser.END_TAG) ||
                                (xmlParser.getDepth() > depth)
                            )
            ) {
                if (
                        (element == XmlPullParser.END_TAG) ||
                        (element == XmlPullParser.TEXT)
                ) {
                    continue;
                } else {
                    String it = xmlParser.getName();
                    // Exact tag match; no suffix matching here, unlike the category check.
                    if ("header".equals(it)) {
                        Header header = new Header();
                        TypedArray array = host.obtainStyledAttributes(attributes, PrefAttributes.headerStyleable);
                        header.id = array.getResourceId(
                                PrefAttributes.id,
                                -1
                        );
                        TypedValue tv = array.peekValue(PrefAttributes.headerTitle);
                        if (tv != null && tv.type == TypedValue.TYPE_STRING) {
                            if (tv.resourceId != 0) {
                                header.titleRes = tv.resourceId;
                            } else {
                                header.title = tv.string;
                            }
                        }
                        tv = array.peekValue(PrefAttributes.headerSummary);
                        if (tv != null && tv.type == TypedValue.TYPE_STRING) {
                            if (tv.resourceId != 0) {
                                header.summaryRes = tv.resourceId;
                            } else {
                                header.summary = tv.string.toString();
                            }
                        }
                        header.iconRes = array.getResourceId(
                                PrefAttributes.headerIcon,
                                0
                        );
                        header.fragment = array.getString(
                                PrefAttributes.headerFragment
                        );
                        array.recycle();

                        // Every header has its children scanned, so the bundle must exist before
                        // the inner loop.
                        if (defaults == null) {
                            defaults = new Bundle();
                        }
                        int innerDepth = xmlParser.getDepth();
                        while(
                            (element = xmlParser.next()) != XmlPullParser.END_DOCUMENT &&
                                    (
                                        (element != XmlPullParser.END_TAG) ||
                                        (xmlParser.getDepth() > innerDepth)
                                    )
                        ) {
                            if (
                                    (element == XmlPullParser.END_TAG) ||
                                    (element == XmlPullParser.TEXT)
                            ) {
                                continue;
                            }

                            String tagName = xmlParser.getName();
                            if (tagName.equals("extra")) {
                                host.getResources().parseBundleExtra(
                                        "extra",
                                        attributes,
                                        defaults
                                );
                                XmlSkipper.skipSubtree(
                                        xmlParser
                                );
                            } else if (tagName.equals("intent")) {
                                header.intent = Intent.parseIntent(
                                        host.getResources(),
                                        xmlParser,
                                        attributes
                                );
                            } else {
                                XmlSkipper.skipSubtree(
                                        xmlParser
                                );
                            }
                        }
                        // Same handoff as for categories: a non-empty bundle goes to this header,
                        // and the next header gets a new one.
                        if (defaults.size() > 0) {
                            header.fragmentArguments = defaults;
                            defaults = null;
                        }
                        target.add(header);
                    } else {
                        // Any element other than header is skipped along with its subtree.
                        XmlSkipper.skipSubtree(
                                xmlParser
                        );
                    }
                }
            }
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Error parsing headers", e);
        } catch (IOException e) {
            throw new RuntimeException("Error parsing headers", e);
        } finally {
            if (xmlParser != null) {
                xmlParser.close();
            }
        }
    }
}
