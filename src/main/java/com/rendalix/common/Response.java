package com.rendalix.common;

import com.rendalix.base.BaseRhdr;

import java.math.BigDecimal;

/**
 * A response of the MOA Server. Every concrete response has a no-argument constructor and a
 * public static {@code fromSocketString(String)}, which the transports call by reflection.
 */
public abstract class Response implements Cloneable {

	private BaseRhdr baseRhdr;

	public BaseRhdr getBaseRhdr() {
		return baseRhdr;
	}

	public void setBaseRhdr(BaseRhdr baseRhdr) {
		this.baseRhdr = baseRhdr;
	}

	/**
	 * @return the return code of the header, or null when there is no header
	 */
	public BigDecimal getReturnCode() {
		return baseRhdr == null ? null : baseRhdr.getReturnCode();
	}

	/**
	 * @return true for the return code 0
	 */
	public boolean isResponseOk() {
		return getReturnCode() != null && getReturnCode().signum() == 0;
	}

	/**
	 * @return true if some fields are only logged in a masked form; the base response has none
	 */
	public boolean hasMaskedFields() {
		return false;
	}

	/**
	 * Masks the fields that {@link #hasMaskedFields()} tells of; the base response has none.
	 */
	protected void maskFields() {
	}

	/**
	 * @param sanitize whether the masked fields of the copy are masked
	 * @return a copy of this response with a copy of its header
	 */
	public Response clone(boolean sanitize) {
		try {
			Response copy = (Response) super.clone();
			copy.baseRhdr = baseRhdr == null ? null : baseRhdr.clone();
			if (sanitize) {
				copy.maskFields();
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Reads the header of a socket string into the given response; for the fromSocketString of
	 * responses without body fields.
	 */
	protected static <T extends Response> T fromSocketString(String socketString, T response) throws FormatException {
		response.setBaseRhdr(BaseRhdr.fromSocketString(socketString));
		return response;
	}
}
