package st.jibe.sdk.session.ims;

import android.text.TextUtils;

import com.brasavik.rcs.util.PortAllocator;
import com.brasavik.rcs.core.ims.protocol.sdp.AddressType;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDescription;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaDirection;
import com.brasavik.rcs.core.ims.protocol.sdp.NetworkType;
import com.brasavik.rcs.core.ims.protocol.sdp.SdpFormatException;
import com.brasavik.rcs.core.ims.protocol.sdp.Bandwidth;
import com.brasavik.rcs.core.ims.protocol.sdp.ConnectionInfo;
import com.brasavik.rcs.core.ims.protocol.sdp.MediaAttribute;
import com.brasavik.rcs.core.ims.protocol.sdp.Origin;
import com.brasavik.rcs.core.ims.protocol.sdp.ProtocolVersion;
import com.brasavik.rcs.core.ims.protocol.sdp.SessionDescription;
import com.brasavik.rcs.core.ims.protocol.sdp.SessionName;
import com.brasavik.rcs.core.ims.protocol.sdp.Timing;

import java.util.ArrayList;
import java.util.List;

import st.jibe.sdk.client.session.Format;
import st.jibe.sdk.client.session.Media;
import st.jibe.sdk.client.session.MediaBandwithScope;

/**
 * Helper class to translate property classes into SDP properties (and back). 
 *
 */
public final class SessionUtil {


	/**
	 * Thrown with a null message, so callers should rely on the exception type rather than its
	 * text.
	 */
	public static class UnsupportedMediaException extends SdpFormatException {
		private static final long serialVersionUID = -6592901858639256574L;

		protected UnsupportedMediaException() { super((String) null); }
	}

	/**
	 * Converts a single {@link Media} into a session description.
	 *  
	 * @param media Media to transform
	 * @return SDP representation
	 * @throws UnsupportedMediaException
	 */
	public static final SessionDescription toSessionDescription(final st.jibe.sdk.client.session.Media media) throws UnsupportedMediaException {
		return buildSessionDescription( new st.jibe.sdk.client.session.Media[] { media } );
		
	}
	/**
	 * Builds one SDP holding a description for each media, in array order.
	 */
	private static final SessionDescription buildSessionDescription(final st.jibe.sdk.client.session.Media[] medias) throws UnsupportedMediaException { 
		final SessionName sessNameField = new SessionName("jibe session");
		
		final SessionDescription sdp = new SessionDescription();
		// Both fields are added before the session name and the media lines.
		sdp.setVersion(ProtocolVersion.ZERO); //mandatory!
		sdp.setTiming(Timing.UNBOUNDED); //mandatory!
		
		sdp.setSessionName(sessNameField);
		
		// A null entry makes toMediaDescription throw IllegalArgumentException.
		for (st.jibe.sdk.client.session.Media m : medias ) {
			sdp.addMedia( SessionUtil.toMediaDescription( m ) );
		}
		
		return sdp;
	}

	/**
	 * Translates a {@link Media} element to a MediaDescripton MO
	 * @param m media to translate
	 * @return the media description
	 */
	public static final MediaDescription toMediaDescription(final st.jibe.sdk.client.session.Media m) {
		if (m==null) {
			throw new IllegalArgumentException("Media must not be null");
		}
		
		//make sure we have a local port: 
		if (m.isLocalPortChoose()) {
			// Side effect: the chosen port is written back into the caller's Media, so later reads
			// see the same port.
			m.setLocalPort( PortAllocator.getFreePort());
		}

		//create media description
		int local = m.getLocalPort();
		MediaDescription.MediaType type = m.getType();
		String proto = m.getProtocol();
		String formats = joinFormats( m.getFormats() ); 
		final MediaDescription t = new MediaDescription( type, local, proto, formats );


		//set 'cline' if we have a local address
		t.setConnection( buildLocalInterface(m) );
		
		//set bandwith: 
		t.setBandwidth( buildBandwidth(m) );
		
		// Direction is set before the free-format parameters, so the direction attribute comes
		// ahead of them.
		t.setDirection( m.getDirection() );
		
		// set up all the free format parameters: 
		t.addAttributes( buildParameters(m) );

		
		return t;
	}
	



	/**
	 * Extracts (free format) parametes from the given Media set
	 * @param m media to read the parameters from
	 * @return the parameter attributes
	 */
	private static List<MediaAttribute> buildParameters(
			st.jibe.sdk.client.session.Media m) {
		List<MediaAttribute> result = new ArrayList<MediaAttribute>();
			final String[] names = m.getParameterNames();
			if (names==null || names.length==0) {
				return result;
			}
			
			for (String h : names) {
				final String[] values = m.getParameterValues(h);
				if (values==null) {
					// A name with null values still yields exactly one attribute, with a null
					// value.
					result.add( new MediaAttribute(h, (String)null) );
				}
				else for (String v : values) {
					result.add( new MediaAttribute(h, v ) );
				}
				 
			}
			return result;
	}


	/**
	 * Builds up a bandwith instance from the bandwith settings of the Media,
	 * or null if no bandwith is set.
	 * @param m media to read the bandwith from
	 * @return the bandwith field or null
	 */
	private static Bandwidth buildBandwidth(st.jibe.sdk.client.session.Media m) {
		// Zero or negative bandwidth means no bandwidth line is written.
		if (m.getBandwith() <= 0) {
			return null;
		}
		String type = m.getBandwithScope().getShortName();
		return new Bandwidth(type, m.getBandwith() );
	}

	
	/**
	 * Builds up a 'cline' out of the local address of the Media
	 * @param m media to read the local address from
	 * @return the connection field or null
	 */
	private static ConnectionInfo buildLocalInterface(st.jibe.sdk.client.session.Media m) {
	
		// set local interface: 
		final String localInterface = m.getLocalInterface();
		// Null or empty address gives no connection line; a non-empty one is always written as
		// IP4.
		return TextUtils.isEmpty( localInterface ) ? null : new ConnectionInfo (NetworkType.INTERNET, AddressType.IP4, localInterface);		
		
	}


	/**
	 * Joins with single spaces, e.g. formats "0" and "8" give "0 8"; null or empty gives "".
	 */
	private static String joinFormats( Format[] in) {

		if (in==null || in.length == 0) {
			return "";
		}
		final StringBuilder b = new StringBuilder();
		b.append( in[0].getFormat() );
		for (int i=1; i < in.length; i++ ) {

			b.append( " " );
			b.append( in[i].getFormat() );

		}
		return b.toString();
	}
	
	/**
	 * Translates a session description into a list of media tokens.
	 * @param sd session description to translate
	 * @return the media tokens
	 */
	public static final st.jibe.sdk.client.session.Media[] toMedia(SessionDescription sd ) {
		// Result keeps the order of the media lines in the description.
		final List<MediaDescription> mds = sd.getMediaDescriptions();
		
		final st.jibe.sdk.client.session.Media[] result = new st.jibe.sdk.client.session.Media[ mds.size() ];
		
		for (int i = 0; i < mds.size(); i++) {
			final MediaDescription line = mds.get(i);
			
			result[i] = new st.jibe.sdk.client.session.Media();
			
			result[i].setType( line.getType() );
			result[i].setLocalPort( line.getPort() );
			result[i].setProtocol( line.getProtocol() );
			// Send-receive is the default, replaced below only when a direction attribute is
			// present.
			result[i].setDirection( MediaDirection.SEND_RECEIVE );
			
			//get local interface:
			final ConnectionInfo localInterface;
			if (line.getConnection()==null) {
				// When the media line has no connection field, the session-level one is used.
				localInterface = sd.getConnection();
			} else {
				localInterface = line.getConnection();
			}
			if (localInterface!=null) {
				result[i].setLocalInterface( localInterface.getAddress() );
			} 
			
			//get the supported formats:
			if (line.getFormats()!=null) {
				// Must match the single-space join in joinFormats so formats survive a round trip.
				String[] fs = line.getFormats().split( " " );
				Format[] formats = new Format[ fs.length ];
				for (int j = 0; j<formats.length; j++) {
					formats[j] = new Format( fs[j] );
				}
				result[i].setFormats(formats);
			}
			
			//read bandwith:
			Bandwidth bw = line.getBandwidth();
			if (bw != null) {
				MediaBandwithScope scope = MediaBandwithScope.fromShortName( bw.getType());
				int bwidth = bw.getValue();
				result[i].setBandwith(scope, bwidth);
			}
			//process custom parameters:
			if (line.getAttributes()!=null && line.getAttributes().size()!=0) {
				for (MediaAttribute parameter :  line.getAttributes()) {
					// Direction attributes set the direction and are not copied as parameters; if
					// several occur, the last one wins.
					if (parameter.getName().equals( MediaDirection.RECEIVE_ONLY.getName() ) ) {
						result[i].setDirection( MediaDirection.RECEIVE_ONLY);
					}
					else if (parameter.getName().equals( MediaDirection.SEND_ONLY.getName() ) ) {
						result[i].setDirection( MediaDirection.SEND_ONLY );
					}
					else if (parameter.getName().equals( MediaDirection.INACTIVE.getName() ) ) {
						result[i].setDirection( MediaDirection.INACTIVE);
					} else {
						result[i].addParameter( parameter.getName(),  parameter.getValue());						
					}
				}
			}
			
			
		}
		
		
		return result;
		
	}

	/**
	 * Translates media to an SDP and appends it to the given sdp MO.
	 * The SDP's origin field will be updated accordingly.
	 * @param sdp session description to append to
	 * @param m media to append
	 * @return the updated session description
	 * @throws SdpFormatException if the description has no origin
	 */
	public static SessionDescription appendMedia(SessionDescription sdp, final st.jibe.sdk.client.session.Media m ) throws SdpFormatException {

		// append  new media description: 
		sdp.addMedia(  toMediaDescription(m)  );
		
		// update origin field
		Origin origin = sdp.getOrigin();

		if (origin == null) {
			// The media has already been appended before this check, so sdp is modified even when
			// this throws.
			throw new SdpFormatException("Cannot create an update from a description without origin!");
		}
		// Replaces the origin with the value derived from the current one, so the description
		// reads as an update.
		sdp.setOrigin( origin.nextVersion() );
		
		return sdp;
	}

}
