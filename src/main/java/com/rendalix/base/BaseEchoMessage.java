package com.rendalix.base;

import com.rendalix.common.Message;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The echo of application BASE: the server answers it with return code 0 while it is able to
 * work, so it checks whether a provider is available.
 */
@XmlRootElement
public class BaseEchoMessage extends Message<BaseEchoResponse> {

	public BaseEchoMessage() {
	}

	@Override
	public String getApplication() {
		return "BASE";
	}

	@Override
	public String getModule() {
		return "ECHO";
	}
}
