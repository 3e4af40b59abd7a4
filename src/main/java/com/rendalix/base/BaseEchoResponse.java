/*
 * Reads the server's header-only answer to the echo message by handing a fresh instance to the
 * shared header reader in Response.
 */
package com.rendalix.base;

import com.rendalix.common.FormatException;
import com.rendalix.common.Response;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer to {@link BaseEchoMessage}.
 */
@XmlRootElement
public class BaseEchoResponse extends Response {

	public BaseEchoResponse() {
	}

	public static BaseEchoResponse fromSocketString(String socketString) throws FormatException {
		return fromSocketString(socketString, new BaseEchoResponse());
	}
}
