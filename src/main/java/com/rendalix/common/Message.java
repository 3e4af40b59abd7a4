package com.rendalix.common;

import com.rendalix.base.BaseMhdr;

/**
 * A message to the MOA Server. Its response class has the same package and name, with "Response"
 * in place of "Message"; the transports find it by that name.
 *
 * @param <R> the response to this message
 */
public abstract class Message<R extends Response> implements Cloneable {

	private BaseMhdr baseMhdr;

	/**
	 * @return the application that handles this message, for example "BASE"
	 */
	public abstract String getApplication();

	/**
	 * @return the module of the application that handles this message, for example "ECHO"
	 */
	public abstract String getModule();

	public BaseMhdr getBaseMhdr() {
		return baseMhdr;
	}

	public void setBaseMhdr(BaseMhdr baseMhdr) {
		this.baseMhdr = baseMhdr;
	}

	/**
	 * The body fields in their order on the line; the base message has none.
	 *
	 * @param masked whether masked fields are given in their masked form
	 */
	protected Object[] getFields(boolean masked) {
		return new Object[0];
	}

	/**
	 * Masks the fields that {@link #hasMaskedFields()} tells of; the base message has none.
	 */
	protected void maskFields() {
	}

	/**
	 * @return true if some fields are only logged in a masked form
	 */
	public boolean hasMaskedFields() {
		return false;
	}

	/**
	 * @param masked whether masked fields are written in their masked form
	 * @return the socket string of this message: header, 0x02, body, "\n"
	 * @throws FormatException when there is no header or a value cannot be encoded
	 */
	public String toSocketString(boolean masked) throws FormatException {
		if (baseMhdr == null) {
			throw new FormatException("Message " + getClass().getName() + " has no header");
		}
		return baseMhdr.toSocketString() + SocketString.HEADER_END + SocketString.join(getFields(masked))
				+ SocketString.LINE_END;
	}

	/**
	 * @param sanitize whether the masked fields of the copy are masked
	 * @return a copy of this message with a copy of its header
	 */
	@SuppressWarnings("unchecked")
	public Message<R> clone(boolean sanitize) {
		try {
			Message<R> copy = (Message<R>) super.clone();
			copy.baseMhdr = baseMhdr == null ? null : baseMhdr.clone();
			if (sanitize) {
				copy.maskFields();
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
