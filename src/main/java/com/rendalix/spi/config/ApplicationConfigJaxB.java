package com.rendalix.spi.config;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Bean that JAXB fills from an application element: {@code <application name="BASE"/>}.
 */
class ApplicationConfigJaxB {
	private String name;

	public ApplicationConfigJaxB() {
	}

	@XmlAttribute(required = true)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
