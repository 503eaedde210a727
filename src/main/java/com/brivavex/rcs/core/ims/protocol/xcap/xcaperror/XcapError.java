/*
 * Models an XCAP error document: one error-type element with an optional phrase and ancestor, plus
 * any exists elements, each with a field and its alternative values. serialize writes the
 * xcap-error root itself. parse expects to start on that root and reads forward with nextTag until
 * the matching end tag. Nested ExistsElement parsing advances the same parser, so both loops share
 * its position.
 */
package com.brivavex.rcs.core.ims.protocol.xcap.xcaperror;

import com.brivavex.rcs.core.utils.xml.XmlSerializable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class XcapError implements XmlSerializable
{
	private ErrorType errorType;
	private String phrase;

	private String ancestor;
	/**
	 * Created lazily by getExisting, so documents without exists elements keep it null and
	 * serialize skips it.
	 */
	private List<ExistsElement> existing;

	private List<ExistsElement> getExisting()
	{
		if (existing == null)
		{
			existing = new ArrayList<>();
		}
		return existing;
	}

	public static XcapError create()
	{
		return new XcapError();
	}

	@Override
	public final void serialize(XmlSerializer serializer) throws IOException
	{
		serializer.startTag("urn:ietf:params:xml:ns:xcap-error", "xcap-error");

		// The error type is written as a child element named by its value, for example
		// uniqueness-failure, so errorType must be non-null here.
		serializer.startTag("urn:ietf:params:xml:ns:xcap-error", errorType.getValue());
		if (phrase != null)
			serializer.attribute("", "phrase", phrase);
		if (ancestor != null)
			serializer.attribute("urn:ietf:params:xml:ns:xcap-error", "ancestor", ancestor);

		if (existing != null)
		{
			for (ExistsElement e : existing)
			{
				serializer.startTag("urn:ietf:params:xml:ns:xcap-error", "exists");
				e.serialize(serializer);
				serializer.endTag("urn:ietf:params:xml:ns:xcap-error", "exists");
			}
		}
		serializer.endTag("urn:ietf:params:xml:ns:xcap-error", errorType.getValue());
		serializer.endTag("urn:ietf:params:xml:ns:xcap-error", "xcap-error");
	}

	@Override
	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		// The parser must be positioned on the start tag of the xcap-error element, whose name
		// marks where the loop stops.
		String eltName = parser.getName();
		int eventType = parser.nextTag();
		String namespace = parser.getNamespace();
		String name = parser.getName();

		// Loops until an end tag with the starting element's local name; end tags with other
		// names, such as the error type's own, are stepped over.
		while (!(eventType == XmlPullParser.END_TAG & name.equals(eltName)))
		{
			if ("urn:ietf:params:xml:ns:xcap-error".equals(namespace))
			{
				if (name.equals("exists"))
				{
					ExistsElement element = new ExistsElement();
					element.parse(parser);
					// ExistsElement.parse consumes up to its own end tag, so the next nextTag
					// resumes after that element.
					getExisting().add(element);
				}
				else
				{
					// Assume default is an error type
					if (eventType == XmlPullParser.START_TAG)
					{
						// Any other element in the error namespace is taken as the error type. An
						// unknown name gives null from fromValue, and a later serialize would then
						// fail.
						errorType = ErrorType.fromValue(name);
						phrase = parser.getAttributeValue("", "phrase");
					}
				}
			}
			eventType = parser.nextTag();
			namespace = parser.getNamespace();
			name = parser.getName();
		}
	}

	public enum ErrorType
	{
		SchemaValidationError("schema-validation-error"),
		NotXmlFragment("not-xml-frag"),
		NoParent("no-parent"),
		CanNotInsert("cannot-insert"),
		NotXmlAttributeValue("not-xml-att-value"),
		NotWellFormed("not-well-formed"),
		ConstraintFailure("constraint-failure"),
		CannotDelete("cannot-delete"),
		NotUtf8("not-utf-8"),
		UniquenessFailure("uniqueness-failure");

		private final String mValue;

		ErrorType(String value)
		{
			this.mValue = value;
		}

		public final String getValue()
		{
			return mValue;
		}

		/**
		 * Matches the exact wire string, case-sensitively; for example, fromValue("no-parent")
		 * gives NoParent.
		 */
		public static ErrorType fromValue(String value)
		{
			ErrorType r = null;
			for (int i = 0; i < values().length; i++)
			{
				if (values()[i].getValue().equals(value))
				{
					r = values()[i];
					break;
				}
			}
			return r;
		}
	}

	public static final class ExistsElement implements XmlSerializable
	{
		private String field;
		private List<String> altValues;

		private List<String> getAltValues()
		{
			if (altValues == null)
			{
				altValues = new ArrayList<>();
			}
			return altValues;
		}

		@Override
		public final void serialize(XmlSerializer serializer) throws IOException
		{
			// Writes only the field attribute and the alt-value children, because the caller has
			// already opened the exists tag; the attribute must be written before any child.
			serializer.attribute("", "field", field);
			if (altValues != null)
			{
				for (String s : altValues)
				{
					serializer.startTag("urn:ietf:params:xml:ns:xcap-error", "alt-value");
					serializer.text(s);
					serializer.endTag("urn:ietf:params:xml:ns:xcap-error", "alt-value");
				}
			}
		}

		@Override
		public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException
		{
			// The field attribute is read before nextTag moves the parser off the exists start
			// tag.
			field = parser.getAttributeValue("", "field");
			String eltName = parser.getName();
			int eventType = parser.nextTag();
			String namespace = parser.getNamespace();
			String name = parser.getName();

			// Alt-value texts are read with nextText, which leaves the parser on that element's
			// end tag; the following nextTag moves past it.
			while (!(eventType == XmlPullParser.END_TAG & name.equals(eltName)))
			{
				if ("urn:ietf:params:xml:ns:xcap-error".equals(namespace))
				{
					if (name.equals("alt-value"))
						getAltValues().add(parser.nextText());
				}
				eventType = parser.nextTag();
				namespace = parser.getNamespace();
				name = parser.getName();
			}
		}
	}
}
