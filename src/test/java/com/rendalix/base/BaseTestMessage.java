package com.rendalix.base;

import com.rendalix.common.Message;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A message to module TEST of application BASE, which the stand-in server answers with an error.
 */
@XmlRootElement
public class BaseTestMessage extends Message<BaseTestResponse> {

	@Override
	public String getApplication() {
		return "BASE";
	}

	@Override
	public String getModule() {
		return "TEST";
	}
}
