/*
 * Response to BaseTestMessage, parsed from a socket string into a new BaseTestResponse by the
 * two-argument fromSocketString of its superclass chain.
 */
package com.rendalix.base;

import com.rendalix.common.FormatException;
import com.rendalix.common.Response;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class BaseTestResponse extends Response {

	public static BaseTestResponse fromSocketString(String socketString) throws FormatException {
		return fromSocketString(socketString, new BaseTestResponse());
	}
}
