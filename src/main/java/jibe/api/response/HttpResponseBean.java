package jibe.api.response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;

/**
 * Http response bean. Contains response content information.
 *
 */
public final class HttpResponseBean {
	private byte[] responseByteArray;
	private int responseCode;
	private String contentType;
	private String contentEncoding;
	private List<Header> headers = null;
	
	/**
	 * Set content type header from response.
	 */
	public final void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public final byte[] getResponseByteArray() {
		return responseByteArray;
	}
	
	/**
	 * Sets body of the response as byte array.
	 */
	public final void setResponseByteArray(byte[] responseByteArray) {
		this.responseByteArray = responseByteArray;
	}
	
	/**
	 * Get response code, e.g. 200 for OK.
	 */
	public final int getResponseCode() {
		return responseCode;
	}
	
	/**
	 * Sets HTTP response code from HTTP response header.
	 * 
	 * @param responseCode The HTTP Status code
	 * @see org.apache.http.HttpStatus
	 */
	public final void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	/**
	 * Set list of all HTTP headers from response.
	 */
	public final void setHeaders(Header[] headers) {
		// Copies the array into a new list, so later changes to the caller's array are not seen. A
		// null array throws here.
		this.headers = new ArrayList<Header>(Arrays.asList(headers));
	}
	
	@Override
	public final String toString() {
		// Decodes the body with the platform default charset and throws if no body was set. The
		// headers are left out.
		return "HTTPResponseBean [" +
				"responseByteArray=" + new String(responseByteArray) +
				", responseCode=" + responseCode + 
				", contentType=" + contentType + 
				", contentEncoding=" + contentEncoding + 
				"]";
	}
}
