package com.rendalix.common;

import java.math.BigDecimal;

/**
 * The socket string format that messages and responses travel in, over a socket, over HTTP and in
 * files: one line per message or response, ending in "\n"; the header fields in a fixed order,
 * separated by {@link #SEPARATOR}, then {@link #HEADER_END}, then the body fields, separated the
 * same way. An empty field stands for a value that is not set.
 */
public final class SocketString {

	/** separates two fields */
	public static final char SEPARATOR = 0x1F;

	/** ends the header */
	public static final char HEADER_END = 0x02;

	/** ends a message or response */
	public static final String LINE_END = "\n";

	private SocketString() {
		throw new AssertionError();
	}

	/**
	 * Joins the values into fields, null as an empty field.
	 *
	 * @throws FormatException for a value holding the separator, the header end or a line break
	 */
	public static String join(Object... values) throws FormatException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			Object value = values[i];
			String field = value == null ? ""
					: value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
			for (char c : field.toCharArray()) {
				if (c == SEPARATOR || c == HEADER_END || c == '\n' || c == '\r') {
					throw new FormatException("Field " + (i + 1) + " holds a character that cannot be encoded: 0x"
							+ Integer.toHexString(c));
				}
			}
			if (i > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(field);
		}
		return sb.toString();
	}

	/**
	 * Splits the header of a socket string into its fields, empty fields as null. The header is
	 * the whole string up to the first {@link #HEADER_END}, or all of it when there is none.
	 *
	 * @throws FormatException when the header does not have the expected number of fields
	 */
	public static String[] header(String socketString, int fieldCount) throws FormatException {
		if (socketString == null) {
			throw new FormatException("No socket string given");
		}
		String header = socketString;
		int end = header.indexOf(HEADER_END);
		if (end >= 0) {
			header = header.substring(0, end);
		}
		while (header.endsWith("\n") || header.endsWith("\r")) {
			header = header.substring(0, header.length() - 1);
		}
		String[] fields = header.split(String.valueOf(SEPARATOR), -1);
		if (fields.length != fieldCount) {
			throw new FormatException("Header has " + fields.length + " fields, expected " + fieldCount);
		}
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isEmpty()) {
				fields[i] = null;
			}
		}
		return fields;
	}

	/**
	 * @return the number in the field, or null for an empty field
	 * @throws FormatException when the field is not a number
	 */
	public static BigDecimal number(String field) throws FormatException {
		try {
			return field == null ? null : new BigDecimal(field);
		} catch (NumberFormatException e) {
			throw new FormatException("Not a number: " + field, e);
		}
	}
}
