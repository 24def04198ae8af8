/*
 * Parses an XML string by handing elements to registered IParse handlers, each keyed by its tag
 * name. While walking the pull events, the first start tag that matches a handler makes that
 * handler active: it is reset, then it receives every start and end event until the matching end
 * tag. At that tag its get() list is added to a fresh XmlResult, and the engine looks for the next
 * handled tag. Elements outside any handled block are skipped. The result and the active tag are
 * fields that each parse resets, so parses on one instance must not overlap.
 */
package com.mitara.handinhand.piece.parse;

import android.text.TextUtils;

import com.mitara.handinhand.piece.Tag;
import com.mitara.handinhand.piece.base.IResult;
import com.mitara.handinhand.piece.model.XmlResult;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *
 * Usage Register different IParse depend on different compos
 */

public class XMLParseEngine implements ParseStrategy {

    /**
     * Keyed by Tag.tag of each handler's tag; the raw IParse type is why results are cast when
     * collected.
     */
    private Map<String, IParse> mParse = new HashMap<String, IParse>();

    /**
     * Made anew by each parse, so a result holds only that XML's cells; null when the XML could
     * not be read to its end.
     */
    private XmlResult mResult = new XmlResult();
    private String mTagName;

    public XMLParseEngine() {
        register(new LayoutParse());
        register(new ResourceParse());
    }

    public void register(IParse parse) {
        if (parse == null) {
            return;
        }
        // A second handler with the same tag replaces the first.
        mParse.put(Tag.tag(parse.getTag()), parse);
    }

    @Override public IResult execute(String in) {
        // Returns null, not an empty result, for null or empty input and for malformed or cut-off
        // XML.
        if (TextUtils.isEmpty(in)) {
            return null;
        }

        parse(in);

        return mResult;
    }

    public void parse(String xml) {
        mResult = new XmlResult();
        mTagName = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace processing on, getName returns the local name, so a prefixed tag
            // still matches its handler's key.
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();
            xmlPullParser.setInput(new StringReader(xml));
            int eventType = xmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // A handler is looked up only when no block is open, so a nested element
                        // named after another handler goes to the active one.
                        if (TextUtils.isEmpty(mTagName)) {
                            String tag = xmlPullParser.getName();
                            if (mParse.get(tag) != null) {
                                mTagName = tag;
                                mParse.get(tag).reset();
                            }
                        }

                        if (!TextUtils.isEmpty(mTagName)) {
                            mParse.get(mTagName).start(xmlPullParser);
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        if (!TextUtils.isEmpty(mTagName)) {
                            mParse.get(mTagName).end(xmlPullParser);
                            String tag = xmlPullParser.getName();
                            // The block closes at the first end tag with the handler's name, so a
                            // nested element of that same name ends it early.
                            if (mTagName.equals(tag)) {
                                mResult.add((List) mParse.get(mTagName).get());
                                mTagName = "";
                            }
                        }

                        break;
                }
                // next throws XmlPullParserException on malformed markup, which leads to the catch
                // below.
                eventType = xmlPullParser.next();
            }
            // A document cut off between tags ends without an error, its elements still open.
            if (xmlPullParser.getDepth() > 0) {
                mResult = null;
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            mResult = null;
        } catch (IOException e) {
            e.printStackTrace();
            mResult = null;
        }
    }
}
