package com.owncloud.android.lib.resources.shares;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for the ownCloud Android library's reader of OCS share answers: the status and the
 * status code of the answer's meta part.
 */
public class ShareXMLParser {

	private String mStatus;
	private int mStatusCode;

	/**
	 * Returns nothing and reads only status and statuscode, whereas the library's parser also
	 * returns the shares in the answer's data.
	 */
	public void parseXMLResponse(InputStream is) throws XmlPullParserException,
			IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);
		String tag = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
				.next()) {
			if (event == XmlPullParser.START_TAG) {
				tag = parser.getName();
			} else if (event == XmlPullParser.END_TAG) {
				tag = null;
			} else if (event == XmlPullParser.TEXT && "status".equals(tag)) {
				mStatus = parser.getText();
			} else if (event == XmlPullParser.TEXT && "statuscode".equals(tag)) {
				mStatusCode = Integer.parseInt(parser.getText().trim());
			}
		}
	}

	public boolean isSuccess() {
		return mStatusCode == 100;
	}

	public boolean isFileNotFound() {
		return mStatusCode == 404;
	}

	public String getStatus() {
		return mStatus;
	}
}
