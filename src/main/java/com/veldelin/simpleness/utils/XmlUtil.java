/*
 * Pulls the five update fields out of an XML stream into an array ordered like NAMES, whatever
 * order the tags have in the document.
 */
package com.veldelin.simpleness.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class XmlUtil {
	private static final List<String> NAMES = Arrays.asList("versionCode", "versionName", "downloadUrl", "apkName", "notes");

	/** {versionCode, versionName, downloadUrl, apkName, notes} */
	public static String[] updateXml(InputStream is) throws Exception {
		String[] update = new String[NAMES.size()];
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "UTF-8");
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type == XmlPullParser.START_TAG && NAMES.contains(parser.getName())) {
				// A later tag with the same name overwrites the slot, and a missing tag leaves
				// null; for example, apkName goes to index 3.
				update[NAMES.indexOf(parser.getName())] = parser.nextText();
			}
		}
		return update;
	}
}
