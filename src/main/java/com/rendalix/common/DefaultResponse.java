package com.rendalix.common;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The server's generic answer, carrying only a header; it answers a request that failed with an
 * error return code and message.
 */
@XmlRootElement
public class DefaultResponse extends Response {

	public DefaultResponse() {
	}

	public static DefaultResponse fromSocketString(String socketString) throws FormatException {
		return fromSocketString(socketString, new DefaultResponse());
	}
}
