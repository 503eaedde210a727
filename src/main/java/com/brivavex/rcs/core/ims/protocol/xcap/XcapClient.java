/*
 * Performs XCAP GET, PUT and DELETE with Apache HttpClient, using 10-second connect and socket
 * timeouts and optional username and password credentials. Each call turns an XcapRequest into a
 * URI and adds identity and user-agent headers, plus the body for PUT. Each call also passes the
 * HTTP response to one of two handlers, which copy status, ETag, content type and body into an
 * XcapResponse. GET sends the request ETag as If-None-Match, and PUT sends it as If-Match. PUT and
 * DELETE results turn an xcap-error document into an XcapError body; GET always keeps the raw
 * text.
 */
package com.brivavex.rcs.core.ims.protocol.xcap;

import com.brivavex.rcs.core.ims.protocol.xcap.xcaperror.XcapError;
import com.brivavex.rcs.core.utils.xml.XmlElements;
import com.brasavik.rcs.core.XdmsConfiguration;
import com.brasavik.rcs.core.ims.ImsConfiguration;
import com.brasavik.rcs.logging.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * XCAP client
 */
public class XcapClient {

	private final static Logger LOG = Logger.forClass(XcapClient.class.getCanonicalName());

	/**
	 * Milliseconds: 10 * 1000 is 10 seconds, applied when the HttpClient is built in the
	 * constructor.
	 */
	private int connectTimeout = 10 * 1000;

	private int socketTimeout = 10 * 1000;

	private DefaultHttpClient httpClient;

	private ImsConfiguration config;

	/**
	 * Handler used by get; it stores the body only as raw text in content and never calls setBody,
	 * so getBody on its results is null.
	 */
	private ResponseHandler<XcapResponse<?>> responseHandler = new ResponseHandler<XcapResponse<?>>() {
		@Override
		public XcapResponse<?> handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
			return parse(response);
		}

		private static XcapResponse<?> parse(final HttpResponse response) throws ClientProtocolException, IOException {

			final XcapResponse<?> r = new XcapResponse<>();

			r.setStatusCode(response.getStatusLine().getStatusCode());
			// Only the first ETag header is kept.
			if (response.containsHeader("ETag")) {
				r.setEtag(response.getFirstHeader("ETag").getValue());
			}
			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				if (entity.getContentType() != null) {
					r.setContentType(entity.getContentType().getValue());
				}
				// EntityUtils.toString reads and consumes the whole entity into one String.
				final String body = EntityUtils.toString(entity);
				r.setContent(body);
			}
			return r;
		}
	};

	/**
	 * Handler shared by put and delete.
	 */
	private ResponseHandler<XcapResponse<XcapError>> errorResponseHandler = new ResponseHandler<XcapResponse<XcapError>>() {
		@Override
		public XcapResponse<XcapError> handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
			return parse(response);
		}

		private static XcapResponse<XcapError> parse(final HttpResponse response) throws ClientProtocolException, IOException {

			final int statusCode = response.getStatusLine().getStatusCode();
			final XcapResponse<XcapError> r = new XcapResponse<>();
			r.setStatusCode(statusCode);

			if (response.containsHeader("ETag")) {
				r.setEtag(response.getFirstHeader("ETag").getValue());
			}
			final HttpEntity entity = response.getEntity();

			if (entity != null) {
				if (entity.getContentType() != null) {
					r.setContentType(entity.getContentType().getValue());
				}

				final String body = EntityUtils.toString(entity);
				// An XCAP error document is parsed into an XcapError body instead of being stored
				// as content; any other type keeps the raw text.
				if ("application/xcap-error+xml".equalsIgnoreCase(r.getContentType())) {
					// The text is parsed into an XcapError using the xcap-error namespace and root
					// element name.
					r.setBody(XmlElements.parseDocument(new StringReader(body), "urn:ietf:params:xml:ns:xcap-error", "xcap-error", XcapError.create()));
				} else {
					r.setContent(body);
				}
			}
			return r;
		}
	};

	public XcapClient(XdmsConfiguration config, ImsConfiguration imsConfiguration) {
		this.config = imsConfiguration;
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		httpClient = new DefaultHttpClient(params);
		if (config.getLogin() != null) {
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(config.getLogin(), config.getPassword());
			// AuthScope with a null host and port -1 matches any host and any port, so the
			// credentials are offered to whichever server challenges.
			httpClient.getCredentialsProvider().setCredentials(new AuthScope(null, -1), creds);
		}
	}

	public final <T> XcapResponse<T> get(XcapRequest request) throws IOException {
		if (request == null) {
			throw new IllegalArgumentException("request MUST NOT be null!");
		}
		final HttpGet g = new HttpGet(buildUri(request));
		addHeaders(g, request);

		// With If-None-Match, a server whose current ETag matches can answer 304 with no entity,
		// leaving content and content type null in the result.
		if (request.getEtag() != null) {
			g.setHeader("If-None-Match", request.getEtag());
		}
		String logMessage = "Getting data: " + buildUri(request);
		LOG.debug();
		// The cast to the caller's T is unchecked; since this handler never sets a body, only
		// status, ETag, content type and content carry data.
		return (XcapResponse<T>) httpClient.execute(g, responseHandler);
	}

	public final XcapResponse<XcapError> put(XcapRequest request) throws IOException {
		String logMessage = "Putting data: " + buildUri(request);
		LOG.debug();
		if (request == null) {
			throw new IllegalArgumentException("request MUST NOT be null!");
		}
		// Both values are required before anything is sent, because addHeaders builds the PUT
		// entity from them.
		if (request.getContent() == null || request.getContentType() == null) {
			throw new IllegalArgumentException("content and content type MUST be set");
		}

		final HttpPut p = new HttpPut(buildUri(request));
		addHeaders(p, request);

		if (request.getEtag() != null) {
			// If-Match makes the write conditional on the server still holding this ETag; HTTP
			// servers answer a mismatch with 412.
			p.setHeader("If-Match", request.getEtag());
		}
		final XcapResponse<XcapError> r = httpClient.execute(p, errorResponseHandler);
		// The URL is taken from the executed request's URI, so callers see the exact address that
		// was written.
		r.setUrl(p.getURI().toURL().toString());
		return r;
	}

	public final XcapResponse<XcapError> delete(XcapRequest request) throws IOException {
		String logMessage = "Deleting data: " + buildUri(request);
		LOG.debug();
		if (request == null) {
			throw new IllegalArgumentException("request MUST NOT be null!");
		}
		final HttpDelete d = new HttpDelete(buildUri(request));
		addHeaders(d, request);
		// Unlike put, no ETag condition is added, so the delete is unconditional.
		return httpClient.execute(d, errorResponseHandler);
	}

	private static void addHeaders(HttpUriRequest httpUriRequest, XcapRequest request) {
		// Both identity headers carry the same value from the request.
		httpUriRequest.addHeader("X-3GPP-Intended-Identity", request.getIdentity());
		httpUriRequest.addHeader("X-XCAP-Asserted-Identity", request.getIdentity());
		httpUriRequest.addHeader("X-XCAP-User-Agent", "AcmeXCAPClient.0.1");
		String body = request.getContent();
		if (httpUriRequest instanceof HttpPut) {
			HttpPut httpPut = (HttpPut) httpUriRequest;

			// A null or empty body leaves the PUT without an entity; put rejects only null
			// content, so empty content is sent as a bodiless PUT.
			if (body != null && !body.equals("")) {
				// Add the PUT content
				try {
					StringEntity entity = new StringEntity(request.getContent(), "UTF-8");
					entity.setContentType(request.getContentType());
					httpPut.setEntity(entity);
				} catch (UnsupportedCharsetException uee) {
					LOG.logError("Encoding not supported: " + uee.getMessage(), uee);
				}
			}
		}
	}

	private static URI buildUri(XcapRequest request) throws IOException {
		URI uri = null;
		try {
			uri = new URI(request.getUri());
		} catch (URISyntaxException e) {
			// Syntax errors become IOException, the same type every public method already declares
			// for transport failures.
			throw new IOException(e.getMessage());
		}
		return uri;
	}

}
