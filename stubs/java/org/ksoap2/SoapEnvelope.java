// Stand-in for ksoap2-android's SoapEnvelope, which no registry serves: a SOAP 1.1 envelope that
// writes its out object as the Body and reads the Body of an answer.
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public SoapObject bodyOut;
	public SoapObject bodyIn;

	/** Only SOAP 1.1 (VER11) is written and read. */
	public SoapEnvelope(int version) {
	}

	/** Writes the envelope: the out object as <ns:method> with one child element per property. */
	public void write(XmlSerializer xml) throws IOException {
		xml.startDocument("UTF-8", null);
		xml.setPrefix("v", ENV);
		xml.setPrefix("n0", bodyOut.getNamespace());
		xml.startTag(ENV, "Envelope").startTag(ENV, "Body");
		xml.startTag(bodyOut.getNamespace(), bodyOut.getName());
		for (int i = 0; i < bodyOut.getPropertyCount(); i++) {
			String name = bodyOut.getPropertyName(i);
			xml.startTag("", name).text(String.valueOf(bodyOut.getProperty(i))).endTag("", name);
		}
		xml.endTag(bodyOut.getNamespace(), bodyOut.getName());
		xml.endTag(ENV, "Body").endTag(ENV, "Envelope");
		xml.endDocument();
	}

	/** Reads the Body's first element into bodyIn; a SOAP Fault throws. */
	public void parse(XmlPullParser xml) throws IOException, XmlPullParserException {
		xml.nextTag();
		xml.require(XmlPullParser.START_TAG, ENV, "Envelope");
		while (xml.nextTag() == XmlPullParser.START_TAG && !"Body".equals(xml.getName())) {
			read(xml);
		}
		xml.require(XmlPullParser.START_TAG, ENV, "Body");
		xml.nextTag();
		String namespace = xml.getNamespace();
		String name = xml.getName();
		Object body = read(xml);
		if ("Fault".equals(name)) {
			throw new IOException("SOAP Fault: " + ((SoapObject) body).getProperty("faultstring"));
		}
		bodyIn = body instanceof SoapObject ? (SoapObject) body : new SoapObject(namespace, name);
	}

	/** An element with child elements becomes a SoapObject of them; another gives its text. */
	private static Object read(XmlPullParser xml) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(xml.getNamespace(), xml.getName());
		StringBuilder text = new StringBuilder();
		while (xml.next() != XmlPullParser.END_TAG) {
			if (xml.getEventType() == XmlPullParser.START_TAG) {
				String name = xml.getName();
				object.addProperty(name, read(xml));
			} else if (xml.getEventType() == XmlPullParser.TEXT) {
				text.append(xml.getText());
			}
		}
		return object.getPropertyCount() > 0 ? object : text.toString();
	}
}
