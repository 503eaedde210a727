/*
 * Round-trip tests for each XML document kind the IMS layer reads: PIDF presence, pres-rules,
 * resource lists, RLS services, RLMI, watcher info and presence content. Each test parses sample
 * text as a server would send it, checks values through the parsed model, then writes the model
 * back and compares the result with the input through assertSameXml. assertSameXml turns both
 * strings into a canonical form built from namespace URIs, local names, sorted attributes and
 * non-whitespace text, so prefixes, attribute order, the XML declaration and indentation never
 * cause a mismatch. The tests share only the constant sample strings and keep no other state
 * between them.
 */
package com.brivavex.rcs.core.ims.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.xml.namespace.QName;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import com.brivavex.rcs.core.ims.xml.content.XmlDocument;
import com.brivavex.rcs.core.ims.xml.policy.Identity;
import com.brivavex.rcs.core.ims.xml.policy.Rule;
import com.brivavex.rcs.core.ims.xml.policy.RuleSet;
import com.brivavex.rcs.core.ims.xml.policy.SingleIdentity;
import com.brivavex.rcs.core.ims.xml.policy.conditions.ExternalIdentity;
import com.brivavex.rcs.core.ims.xml.policy.conditions.OtherIdentity;
import com.brivavex.rcs.core.ims.xml.presence.contact.DisplayName;
import com.brivavex.rcs.core.ims.xml.presence.elements.FavoriteLink;
import com.brivavex.rcs.core.ims.xml.presence.elements.Status;
import com.brivavex.rcs.core.ims.xml.presence.ext.LocationText;
import com.brivavex.rcs.core.ims.xml.presence.ext.PresenceElements;
import com.brivavex.rcs.core.ims.xml.presence.ext.ServiceId;
import com.brivavex.rcs.core.ims.xml.presence.ext.StatusIcon;
import com.brivavex.rcs.core.ims.xml.presence.geopriv.Circle;
import com.brivavex.rcs.core.ims.xml.presence.geopriv.Geopriv;
import com.brivavex.rcs.core.ims.xml.presence.geopriv.shapes.Point;
import com.brivavex.rcs.core.ims.xml.presence.pidf.Basic;
import com.brivavex.rcs.core.ims.xml.presence.pidf.PidfCodec;
import com.brivavex.rcs.core.ims.xml.presence.tuple.Note;
import com.brivavex.rcs.core.ims.xml.presence.tuple.Tuple;
import com.brivavex.rcs.core.ims.xml.presrules.PresRulesCodec;
import com.brivavex.rcs.core.ims.xml.presrules.SubscriptionHandling;
import com.brivavex.rcs.core.ims.xml.presrules.oma.ext.ProvideExtension;
import com.brivavex.rcs.core.ims.xml.presrules.transformations.ProvideAllPersons;
import com.brivavex.rcs.core.ims.xml.presrules.transformations.ProvideAnonymous;
import com.brivavex.rcs.core.ims.xml.presrules.transformations.ProvideElement;
import com.brivavex.rcs.core.ims.xml.presrules.transformations.ProvideServices;
import com.brivavex.rcs.core.ims.xml.resourcelists.ResourceList;
import com.brivavex.rcs.core.ims.xml.resourcelists.ResourceListEntry;
import com.brivavex.rcs.core.ims.xml.resourcelists.ResourceListsDocument;
import com.brivavex.rcs.core.ims.xml.rlmi.Instance;
import com.brivavex.rcs.core.ims.xml.rlmi.Resource;
import com.brivavex.rcs.core.ims.xml.rlmi.RlmiDocument;
import com.brivavex.rcs.core.ims.xml.rlmi.State;
import com.brivavex.rcs.core.ims.xml.rls.RlsServicesDocument;
import com.brivavex.rcs.core.ims.xml.watcherinfo.Event;
import com.brivavex.rcs.core.ims.xml.watcherinfo.WatcherInfoDocument;
import com.brivavex.rcs.core.ims.xml.watcherinfo.WatcherList;
import com.brivavex.rcs.core.utils.xml.XmlSerializable;

/**
 * Each document kind read as the servers send it and written back, compared as XML (namespaces,
 * names, attributes and text, not prefixes or indentation).
 */
public class XmlDocumentsTest {

	/**
	 * Covers a tuple with status, extension elements from several namespaces, a namespaced
	 * attribute (opd:etag), an unknown x:mood element with a prefixed attribute, a plain attribute
	 * and mixed content, and a dm:person after the tuple. Because the write-back must match this
	 * text, every element has to survive decode and encode, including the unknown ones and the
	 * retention element inside usage-rules.
	 */
	private static final String PIDF = "<?xml version='1.0' encoding='UTF-8'?>"
			+ "<presence xmlns='urn:ietf:params:xml:ns:pidf' xmlns:op='urn:oma:xml:prs:pidf:oma-pres'"
			+ " xmlns:rpid='urn:ietf:params:xml:ns:pidf:rpid' xmlns:ci='urn:ietf:params:xml:ns:pidf:cipid'"
			+ " xmlns:opd='urn:oma:xml:pde:pidf:ext' xmlns:pde='urn:oma:xml:pde:pidf:ext:1.1'"
			+ " xmlns:gp='urn:ietf:params:xml:ns:pidf:geopriv10' xmlns:gml='http://www.opengis.net/gml'"
			+ " xmlns:gs='urn:ietf:params:xml:ns:pidf:geopriv10:geoShape' xmlns:dm='urn:ietf:params:xml:ns:pidf:data-model'"
			+ " entity='sip:+15550001@127.0.0.1'>\n"
			+ " <tuple id='t1'>\n"
			+ "  <status><basic>open</basic></status>\n"
			+ "  <op:service-description><op:service-id>rcs</op:service-id><op:version>1.0</op:version></op:service-description>\n"
			+ "  <rpid:status-icon opd:etag='e1'>http://127.0.0.1/icon</rpid:status-icon>\n"
			+ "  <ci:display-name>Alice</ci:display-name>\n"
			+ "  <pde:link>http://127.0.0.1/alice</pde:link>\n"
			+ "  <gp:geopriv><gp:location-info><gs:Circle srsName='urn:ogc:def:crs:EPSG::4326'><gml:pos>48.5 2.25</gml:pos>"
			+ "<gs:radius uom='urn:ogc:def:uom:EPSG::9001'>100.0</gs:radius></gs:Circle></gp:location-info>"
			+ "<gp:usage-rules><x:retention xmlns:x='urn:example:x'>1</x:retention></gp:usage-rules></gp:geopriv>\n"
			+ "  <pde:location-text>Paris</pde:location-text>\n"
			+ "  <x:mood xmlns:x='urn:example:x' x:level='2' kind='a'>happy<x:why>sun</x:why></x:mood>\n"
			+ "  <contact>sip:alice@127.0.0.1</contact>\n"
			+ "  <note>Hello</note>\n"
			+ "  <timestamp>2026-01-01T00:00:00Z</timestamp>\n"
			+ " </tuple>\n"
			+ " <dm:person id='p1'><dm:note>person note</dm:note></dm:person>\n"
			+ "</presence>";

	/**
	 * Used twice: once as the exact output expected from the RuleSet built in
	 * presRulesAreWrittenAndReadBack, and once as the output expected after that output is parsed
	 * and written again. It has no XML declaration, which canonical ignores anyway.
	 */
	private static final String PRES_RULES = "<ruleset xmlns='urn:ietf:params:xml:ns:common-policy'"
			+ " xmlns:pr='urn:ietf:params:xml:ns:pres-rules' xmlns:ocp='urn:oma:xml:xdm:common-policy' xmlns:op='urn:oma:xml:prs:pres-rules'>"
			+ "<rule id='own'><conditions><identity><one id='sip:+15550001@127.0.0.1'/></identity></conditions>"
			+ "<actions><pr:sub-handling>allow</pr:sub-handling></actions>"
			+ "<transformations><pr:provide-services><pr:all-services/></pr:provide-services>"
			+ "<pr:provide-persons><pr:all-persons/></pr:provide-persons><op:provide-anonymous/></transformations></rule>"
			+ "<rule id='unlisted'><conditions><ocp:other-identity/></conditions><actions><pr:sub-handling>confirm</pr:sub-handling></actions></rule>"
			+ "<rule id='granted'><conditions><ocp:external-list><ocp:entry anc='http://127.0.0.1/xcap-root/resource-lists/users/u/index'/>"
			+ "</ocp:external-list></conditions><actions><pr:sub-handling>block</pr:sub-handling></actions>"
			+ "<transformations><pr:provide-unknown-attribute ns='urn:oma:xml:pde:pidf:ext:1.1' name='link'>true</pr:provide-unknown-attribute>"
			+ "<op:provide-extension/></transformations></rule></ruleset>";

	@Test
	public void pidfIsReadAndWrittenBack() throws Exception {
		// decode takes raw bytes, so the encoding declared in the prolog governs how they are
		// read.
		PidfCodec document = PidfCodec.decode(PIDF.getBytes(StandardCharsets.UTF_8));

		assertEquals("sip:+15550001@127.0.0.1", document.getEntity());
		Tuple tuple = PresenceElements.findTuple(document);
		assertEquals(Basic.OPEN, PresenceElements.find(tuple.getElements(), Status.class).getBasic());
		// One status is expected across the whole document, even though the dm:person element also
		// sits under the root.
		assertEquals(1, document.getStatusList().size());
		StatusIcon icon = PresenceElements.find(tuple.getElements(), StatusIcon.class);
		assertEquals("http://127.0.0.1/icon", icon.getUrl());
		// The etag attribute is looked up by its namespace URI and local name, not by the opd
		// prefix it was written with.
		assertEquals("e1", icon.getAttributes().get(new QName("urn:oma:xml:pde:pidf:ext", "etag")));
		assertEquals("Alice", PresenceElements.find(tuple.getElements(), DisplayName.class).getName());
		assertEquals("http://127.0.0.1/alice", PresenceElements.find(tuple.getElements(), FavoriteLink.class).getLink());
		assertEquals("Paris", PresenceElements.find(tuple.getElements(), LocationText.class).getText());
		// The gs:Circle is the first shape. Its gml:pos "48.5 2.25" gives latitude 48.5 and
		// longitude 2.25 in that order, and its gs:radius text gives 100.0. A delta of 0 demands
		// exact values.
		Circle circle = (Circle) PresenceElements.find(tuple.getElements(), Geopriv.class).getLocationInfo().getShapes().get(0);
		assertEquals(48.5, circle.getCenter().getLatitude(), 0);
		assertEquals(2.25, circle.getCenter().getLongitude(), 0);
		assertEquals(100.0, circle.getRadius(), 0);
		assertEquals("Hello", tuple.getNotes().get(0).getText());

		// The encoded bytes must match the sample element for element, which is how unknown
		// elements and attributes are proven to be kept.
		assertSameXml(PIDF, new String(PidfCodec.encode(document), StandardCharsets.UTF_8));
	}

	/**
	 * A document built as the presence manager builds its own: status is written first and the
	 * notes after the extension elements, as the PIDF schema has them, whatever order they were
	 * added in; a location without radius is a point, with one a circle.
	 */
	@Test
	public void builtPidfFollowsTheSchemaOrder() throws Exception {
		// Parts are added out of schema order (note, service-id, status, location), so the
		// expected text below can only match if encode reorders them.
		PidfCodec document = new PidfCodec();
		document.setEntity("sip:+15550001@127.0.0.1");
		Tuple tuple = new Tuple();
		tuple.getNotes().add(new Note("Hi"));
		tuple.getElements().add(new ServiceId("rcs"));
		tuple.getElements().add(new Status(Basic.CLOSED));
		// A radius of 0 makes create produce a Point, as the gml Point in the expected text shows.
		Geopriv location = Geopriv.create(1.5, 2.5, 0);
		tuple.getElements().add(location);
		document.getElements().add(tuple);

		String xml = new String(PidfCodec.encode(document), StandardCharsets.UTF_8);
		// In the expected text, status comes first and the note comes last. The geopriv carries an
		// empty usage-rules element the builder never added, so create must supply it.
		assertSameXml("<presence xmlns='urn:ietf:params:xml:ns:pidf' entity='sip:+15550001@127.0.0.1'><tuple>"
				+ "<status><basic>closed</basic></status>"
				+ "<service-description xmlns='urn:oma:xml:prs:pidf:oma-pres'><service-id>rcs</service-id></service-description>"
				+ "<geopriv xmlns='urn:ietf:params:xml:ns:pidf:geopriv10'><location-info>"
				+ "<Point xmlns='http://www.opengis.net/gml' srsName='urn:ogc:def:crs:EPSG::4326'><pos>1.5 2.5</pos></Point>"
				+ "</location-info><usage-rules/></geopriv>"
				+ "<note>Hi</note></tuple></presence>", xml);

		// Reading the written text back shows the Point survives a decode.
		Tuple read = PresenceElements.findTuple(PidfCodec.decode(xml.getBytes(StandardCharsets.UTF_8)));
		Point point = (Point) PresenceElements.find(read.getElements(), Geopriv.class).getLocationInfo().getShapes().get(0);
		// For pos "1.5 2.5", the second number is the longitude.
		assertEquals(2.5, point.getPosition().getLongitude(), 0);

		// An update with radius 50 replaces the Point with a Circle rather than adding a second
		// shape, so the count stays at 1.
		Geopriv.update(location, 3, 4, 50);
		assertEquals(1, location.getLocationInfo().getShapes().size());
		assertEquals(50, ((Circle) location.getLocationInfo().getShapes().get(0)).getRadius(), 0);
	}

	@Test
	public void documentsThatAreNotTheirKindOrNotXmlAreRefused() {
		// An RLMI root handed to the PIDF decoder must raise IOException instead of yielding an
		// empty presence document.
		String notPidf = "<list xmlns='urn:ietf:params:xml:ns:rlmi' uri='u' version='1' fullState='true'/>";
		try {
			PidfCodec.decode(notPidf.getBytes(StandardCharsets.UTF_8));
			fail("rlmi read as pidf");
		} catch (IOException expected) {
		}
		try {
			// A resource-lists root is refused by the pres-rules parser the same way.
			PresRulesCodec.parse(new StringReader("<resource-lists xmlns='urn:ietf:params:xml:ns:resource-lists'/>"));
			fail("resource lists read as pres-rules");
		} catch (IOException expected) {
		}
		try {
			// The end tags are missing, so the parser reaches the end of input inside an open
			// element.
			RlmiDocument.parse("<list xmlns='urn:ietf:params:xml:ns:rlmi'><resource uri='a'>".getBytes(StandardCharsets.UTF_8));
			fail("truncated document read");
		} catch (IOException expected) {
		}
		try {
			// 'lost' is not one of the instance states, so the parse fails instead of storing a
			// null state.
			RlmiDocument.parse(("<list xmlns='urn:ietf:params:xml:ns:rlmi' uri='u' version='1' fullState='true'>"
					+ "<resource uri='a'><instance id='1' state='lost'/></resource></list>").getBytes(StandardCharsets.UTF_8));
			fail("unknown instance state read");
		} catch (IOException expected) {
		}
	}

	@Test
	public void resourceListsAreReadAndWrittenBack() throws Exception {
		// The rcs list holds an entry with a display name, an external anchor and an entry-ref
		// with percent-escaped XPath text, which must be written back unescaped or re-escaped
		// identically. The empty second list must survive as well.
		String xml = "<resource-lists xmlns='urn:ietf:params:xml:ns:resource-lists'>"
				+ "<list name='rcs'><display-name>My buddies</display-name>"
				+ "<entry uri='tel:+15550002'><display-name>Bob</display-name></entry>"
				+ "<external anchor='http://127.0.0.1/xcap-root/resource-lists/users/u/index/~~/resource-lists/list%5B@name=%22rcs%22%5D'/>"
				+ "<entry-ref ref='resource-lists/users/u/index/~~/resource-lists/list%5B@name=%22a%22%5D/entry%5B@uri=%22b%22%5D'/>"
				+ "</list><list name='rcs_blockedcontacts'/></resource-lists>";
		ResourceListsDocument document = ResourceListsDocument.parse(new StringReader(xml));

		ResourceList rcs = document.getLists().get(0);
		assertEquals("rcs", rcs.getName());
		// The list has three child elements after its display-name, but getItems is expected to
		// report two of them.
		assertEquals(2, rcs.getItems().size());
		assertTrue(rcs.getEntries().get(0) instanceof ResourceListEntry);
		// contains succeeds with a new entry that has only the URI, while the parsed entry also
		// carries the display name Bob, so entry equality is required to ignore the display name.
		assertTrue(rcs.getItems().contains(new ResourceListEntry("tel:+15550002")));

		StringWriter writer = new StringWriter();
		// The document comes before the writer here, while RlsServicesDocument.serialize takes the
		// writer first.
		ResourceListsDocument.serialize(document, writer);
		assertSameXml(xml, writer.toString());

		// a copy is changed without changing the list it was made from
		ResourceList copy = new ResourceList(rcs);
		copy.getItems().add(new ResourceListEntry("tel:+15550003"));
		assertEquals(2, rcs.getItems().size());
	}

	@Test
	public void rlsServicesAreReadAndWrittenBack() throws Exception {
		// The first service points to a list by XCAP URI; the second carries an inline rl:list
		// from the resource-lists namespace. Both forms have to be written back.
		String xml = "<rls-services xmlns='urn:ietf:params:xml:ns:rls-services' xmlns:rl='urn:ietf:params:xml:ns:resource-lists'>"
				+ "<service uri='sip:+15550001@127.0.0.1;pres-list=rcs'>"
				+ "<resource-list>http://127.0.0.1/xcap-root/resource-lists/users/u/index/~~/resource-lists/list%5B@name=%22oma_buddylist%22%5D</resource-list>"
				+ "<packages><package>presence</package></packages></service>"
				+ "<service uri='sip:+15550001@127.0.0.1;pres-list=inline'><rl:list name='x'><rl:entry uri='sip:b@127.0.0.1'/></rl:list>"
				+ "<packages><package>presence</package><package>presence.winfo</package></packages></service></rls-services>";
		RlsServicesDocument document = RlsServicesDocument.parse(new StringReader(xml));
		assertEquals(2, document.getServices().size());
		// The second service lists two packages, presence and presence.winfo.
		assertEquals(2, document.getServices().get(1).getPackages().size());

		StringWriter writer = new StringWriter();
		RlsServicesDocument.serialize(writer, document);
		assertSameXml(xml, writer.toString());
	}

	@Test
	public void rlmiIsReadAndWrittenBack() throws Exception {
		// The name element's xml:lang attribute sits in the predefined XML namespace, and the
		// comparison requires it to be kept.
		String xml = "<list xmlns='urn:ietf:params:xml:ns:rlmi' uri='sip:+15550001@127.0.0.1;pres-list=rcs' version='3' fullState='true'>"
				+ "<name xml:lang='en'>Buddies</name>"
				+ "<resource uri='tel:+15550002'><name>Bob</name><instance id='a1' state='active' cid='c1@127.0.0.1'/></resource>"
				+ "<resource uri='tel:+15550003'><instance id='a2' state='terminated' reason='rejected'/></resource></list>";
		RlmiDocument document = RlmiDocument.parse(xml.getBytes(StandardCharsets.UTF_8));

		List<State> states = new ArrayList<State>();
		// getAny mixes the name element and the resource elements in document order, so instances
		// are found by type checks instead of by position.
		for (Object any : document.getAny()) {
			if (any instanceof Resource) {
				for (Object o : ((Resource) any).getAny()) {
					if (o instanceof Instance) {
						states.add(((Instance) o).getState());
					}
				}
			}
		}
		// The list's toString prints the enum constant names, so the states come out as ACTIVE
		// then TERMINATED, in document order.
		assertEquals("[ACTIVE, TERMINATED]", states.toString());
		// Index 1 is the first resource, because index 0 is the name element.
		assertEquals("tel:+15550002", ((Resource) document.getAny().get(1)).getUri());
		assertSameXml(xml, write(document));
	}

	@Test
	public void watcherInfoIsReadWrittenBackAndItsListReplaced() throws Exception {
		// There are two watcher lists, told apart by their package. Watcher w3 carries an event
		// value that is not asserted to map to any Event constant.
		String xml = "<watcherinfo xmlns='urn:ietf:params:xml:ns:watcherinfo' version='0' state='full'>"
				+ "<watcher-list resource='sip:+15550001@127.0.0.1' package='presence'>"
				+ "<watcher id='w1' status='pending' event='subscribe' display-name='Bob'>tel:+15550002</watcher>"
				+ "<watcher id='w2' status='terminated' event='rejected' duration-subscribed='10'>tel:+15550003</watcher>"
				+ "<watcher id='w3' status='active' event='operator-approved'>tel:+15550004</watcher>"
				+ "</watcher-list><watcher-list resource='sip:+15550001@127.0.0.1' package='message-summary'/></watcherinfo>";
		WatcherInfoDocument document = WatcherInfoDocument.parse(xml.getBytes(StandardCharsets.UTF_8));

		WatcherList presence = document.getWatcherList("presence");
		assertEquals("tel:+15550003", presence.findWatcher("w2").getUri());
		// The watcherinfo Status is written fully qualified because the imported Status is the
		// presence element.
		assertEquals(com.brivavex.rcs.core.ims.xml.watcherinfo.Status.TERMINATED, presence.findWatcher("w2").getStatus());
		assertEquals(Event.REJECTED, presence.findWatcher("w2").getEvent());
		// 'operator-approved' reads as a null Event, yet the write-back below still has to
		// reproduce the attribute.
		assertNull(presence.findWatcher("w3").getEvent());
		// A package with no list gives null instead of an exception.
		assertNull(document.getWatcherList("conference"));
		assertSameXml(xml, write(document));

		// Setting a list whose package is presence replaces the parsed presence list; the
		// message-summary list is left as it was.
		document.setWatcherList(new WatcherList("sip:+15550001@127.0.0.1", "presence"));
		assertTrue(document.getWatcherList("presence").getWatchers().isEmpty());
		assertEquals("message-summary", document.getWatcherList("message-summary").getPackage());
	}

	@Test
	public void presenceContentIsReadAndWrittenBack() throws Exception {
		// The data element is base64 text, and getData returns it as that text, not decoded.
		String xml = "<content xmlns='urn:oma:xml:prs:pres-content'><mime-type>image/png</mime-type><encoding>base64</encoding>"
				+ "<description>portrait</description><data>iVBORw0KGgo=</data></content>";
		XmlDocument document = XmlDocument.parse(new StringReader(xml));
		// The content type is read from the mime-type element.
		assertEquals("image/png", document.getContentType());
		assertEquals("portrait", document.getDescription());
		assertEquals("iVBORw0KGgo=", document.getData());

		StringWriter writer = new StringWriter();
		XmlDocument.write(document, writer);
		assertSameXml(xml, writer.toString());
	}

	@Test
	public void presRulesAreWrittenAndReadBack() throws Exception {
		RuleSet ruleSet = new RuleSet();
		Rule rule = new Rule("own");
		rule.getConditions().add(new Identity(new SingleIdentity("sip:+15550001@127.0.0.1")));
		rule.getActions().add(SubscriptionHandling.ALLOW);
		// With the argument 0, this must serialize as provide-services containing all-services, as
		// PRES_RULES shows.
		rule.getTransformations().add(new ProvideServices((byte) 0));
		rule.getTransformations().add(new ProvideAllPersons());
		rule.getTransformations().add(new ProvideAnonymous());
		ruleSet.getRules().add(rule);
		rule = new Rule("unlisted");
		rule.getConditions().add(new OtherIdentity());
		rule.getActions().add(SubscriptionHandling.CONFIRM);
		ruleSet.getRules().add(rule);
		rule = new Rule("granted");
		// Written as an ocp:external-list with one entry whose anc attribute holds this URI.
		rule.getConditions().add(new ExternalIdentity("http://127.0.0.1/xcap-root/resource-lists/users/u/index"));
		rule.getActions().add(SubscriptionHandling.BLOCK);
		// Written as pr:provide-unknown-attribute with the namespace and name as attributes and
		// the text true.
		rule.getTransformations().add(new ProvideElement("urn:oma:xml:pde:pidf:ext:1.1", "link"));
		rule.getTransformations().add(new ProvideExtension());
		ruleSet.getRules().add(rule);

		StringWriter writer = new StringWriter();
		PresRulesCodec.serialize(ruleSet, writer);
		assertSameXml(PRES_RULES, writer.toString());

		// Parsing the written text and writing it again must give the same rules. This shows the
		// reader keeps every condition, action and transformation the writer produced.
		RuleSet read = PresRulesCodec.parse(new StringReader(writer.toString()));
		assertEquals(3, read.getRules().size());
		writer = new StringWriter();
		PresRulesCodec.serialize(read, writer);
		assertSameXml(PRES_RULES, writer.toString());

		// A many identity keeps its domain and its one except through a read and a write
		String many = "<ruleset xmlns='urn:ietf:params:xml:ns:common-policy'><rule id='d'><conditions><identity>"
				+ "<many domain='example.com'><except id='sip:a@example.com'/></many></identity></conditions></rule></ruleset>";
		writer = new StringWriter();
		PresRulesCodec.serialize(PresRulesCodec.parse(new StringReader(many)), writer);
		assertSameXml(many, writer.toString());
	}

	/**
	 * Drives any XmlSerializable through a fresh pull-parser serializer. startDocument is never
	 * called, so no XML declaration is written.
	 */
	private static String write(XmlSerializable document) throws Exception {
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
		serializer.setOutput(writer);
		document.serialize(serializer);
		// endDocument closes any tags still open and flushes the serializer; without it the writer
		// could hold only part of the document.
		serializer.endDocument();
		return writer.toString();
	}

	private static void assertSameXml(String expected, String actual) throws Exception {
		// Comparing the canonical strings means a failure shows both flattened forms, which
		// pinpoints the first differing element.
		assertEquals(canonical(expected), canonical(actual));
	}

	/**
	 * The document as {namespace}name[attributes, sorted](children), whitespace between elements
	 * left out.
	 */
	private static String canonical(String xml) throws XmlPullParserException, IOException {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		// Namespace processing makes getNamespace return URIs; without it, prefixes would be
		// compared and the same document written with other prefixes would differ.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader(xml));
		StringBuilder out = new StringBuilder();
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				// A TreeSet sorts attributes so their order in the text does not matter. For
				// example, x:level='2' becomes {urn:example:x}level=2.
				TreeSet<String> attributes = new TreeSet<String>();
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					attributes.add("{" + parser.getAttributeNamespace(i) + "}" + parser.getAttributeName(i) + "=" + parser.getAttributeValue(i));
				}
				// TreeSet's toString wraps the attributes in brackets, so an element without
				// attributes becomes, for example, {urn:ietf:params:xml:ns:pidf}status[]( and its
				// closing tag a single ).
				out.append("{").append(parser.getNamespace()).append("}").append(parser.getName()).append(attributes).append("(");
			} else if (event == XmlPullParser.END_TAG) {
				out.append(")");
			} else if (event == XmlPullParser.TEXT && !parser.isWhitespace()) {
				out.append("'").append(parser.getText()).append("'");
			}
		}
		return out.toString();
	}
}
