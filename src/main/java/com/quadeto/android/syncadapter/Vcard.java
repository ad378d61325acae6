/*
 * Turns one WebDAV multistatus response into a serializable card record. The href gives the
 * download URL (a fixed host plus the href), the card name and an id. The content type, eTag,
 * last-modified time, resource type and content length are copied from the 200-status properties,
 * with quotes stripped. Other classes read these through getters.
 */
package com.quadeto.android.syncadapter;

import java.io.Serializable;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertySet;

public class Vcard implements Serializable {

	private final String icontentType = "getcontenttype";
	private final String ieTag = "getetag";
	private final String ilastModified = "getlastmodified";
	private final String iresourceType = "resourcetype";
	private final String icontentLength = "getcontentlength";
	private final String TAG;
	private String id;
	private String cardName;
	private String downloadUrl;
	private String hRef;
	private String contentLength;
	private String contentType;
	private String eTag;
	private String lastModified;
	private String resourceType;
	private boolean isCreatedOnServer;

	public Vcard(MultiStatusResponse response) {
		TAG = this.getClass().getName();
		resetData();
		hRef = response.getHref();
		// The href is appended to a fixed host, so it must start with "/".
		downloadUrl = "https://cloud.example" + hRef;
		// With limit 7, "/remote.php/carddav/addressbooks/u/contacts/a.vcf" gives seven parts, and
		// index 6 is "a.vcf". An href with fewer than six slashes makes index 6 throw
		// ArrayIndexOutOfBoundsException.
		String[] name = hRef.split("/", 7);
		cardName = name[6];
		// Drops only the last extension, so "a.b.vcf" gives "a.b"; names without a dot keep id as
		// "".
		if (cardName.contains("."))
			id = cardName.substring(0, cardName.lastIndexOf("."));
		DavPropertySet properties = response.getProperties(HttpStatus.SC_OK);
		DavPropertyName[] propertyNames = properties.getPropertyNames();

		for (int i = 0; i < propertyNames.length; i++) {
			String property = propertyNames[i].getName().toString();
			// Only the five listed property names are kept; any of them missing from the response
			// leaves its field null.
			switch (property) {

			case icontentType:
				contentType = getValue(properties, property);
				break;
			case ieTag:
				eTag = getValue(properties, property);
				break;
			case ilastModified:
				lastModified = getValue(properties, property);
				break;
			case iresourceType:
				resourceType = getValue(properties, property);
				break;
			case icontentLength:
				contentLength = getValue(properties, property);
				break;
			}

		}
	}

	/**
	 * Any failure reading the property yields "". Otherwise every double quote is removed, so an
	 * eTag of "\"abc\"" becomes "abc".
	 */
	private String getValue(DavPropertySet properties, String property) {
		String value = null;
		try{
			value=properties.get(property).getValue().toString();
		}catch(Exception e){
			
		}
		
		if (value == null) {
			value = "";
		} else {
			value = value.replace("\"", "");

		}
		return value;
	}

	/*
	 * Determine if current file is a vcf or not
	 */
	public boolean isVcard() {
		// Case-sensitive and matched anywhere in the name, so "x.vcf.bak" also counts.
		return cardName.contains(".vcf");
	}

	/**
	 * Returns true in every case; its real effect is setting the flag from whether the name
	 * contains "cliques", so call it before isCreatedOnServerSide.
	 */
	public boolean isCreatedonServer() {
		isCreatedOnServer = cardName.contains("cliques");
		return true;
	}

	public boolean isCreatedOnServerSide() {
		return isCreatedOnServer;
	}

	public String getCardName() {
		return cardName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String gethRef() {
		return hRef;
	}

	public String getId() {
		return id;
	}

	public String getContentLength() {
		return contentLength;
	}

	public String getContentType() {
		return contentType;
	}

	public String geteTag() {
		return eTag;
	}

	public String getLastModified() {
		return lastModified;
	}

	public String getResourceType() {
		return resourceType;
	}

	/**
	 * Gives the href-derived fields non-null defaults before the constructor fills them.
	 */
	private void resetData() {
		cardName = "";
		downloadUrl = "";
		hRef = "";
		id = "";

	}
}
