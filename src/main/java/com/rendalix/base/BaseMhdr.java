package com.rendalix.base;

import com.rendalix.common.FormatException;
import com.rendalix.common.SocketString;

import java.math.BigDecimal;

/**
 * The header of every message. On the socket string its fields stand in this order: application,
 * module, function, groupId, userId, connectionType, transactionNo, sessionCookie.
 */
public class BaseMhdr implements Cloneable {

	private String application;
	private String module;
	private String function;
	private String groupId;
	private String userId;
	private String connectionType;
	private BigDecimal transactionNo;
	private String sessionCookie;

	public BaseMhdr() {
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public BigDecimal getTransactionNo() {
		return transactionNo;
	}

	public void setTransactionNo(BigDecimal transactionNo) {
		this.transactionNo = transactionNo;
	}

	public String getSessionCookie() {
		return sessionCookie;
	}

	public void setSessionCookie(String sessionCookie) {
		this.sessionCookie = sessionCookie;
	}

	/**
	 * @return the header fields of a message's socket string
	 * @throws FormatException when a value cannot be encoded
	 */
	public String toSocketString() throws FormatException {
		return SocketString.join(application, module, function, groupId, userId, connectionType, transactionNo,
				sessionCookie);
	}

	/**
	 * Reads the header of a message's socket string, for the receiving side.
	 *
	 * @param socketString the header alone or a whole message line
	 * @throws FormatException when the header is not a message header
	 */
	public static BaseMhdr fromSocketString(String socketString) throws FormatException {
		String[] f = SocketString.header(socketString, 8);
		BaseMhdr mhdr = new BaseMhdr();
		mhdr.setApplication(f[0]);
		mhdr.setModule(f[1]);
		mhdr.setFunction(f[2]);
		mhdr.setGroupId(f[3]);
		mhdr.setUserId(f[4]);
		mhdr.setConnectionType(f[5]);
		mhdr.setTransactionNo(SocketString.number(f[6]));
		mhdr.setSessionCookie(f[7]);
		return mhdr;
	}

	@Override
	public BaseMhdr clone() {
		try {
			return (BaseMhdr) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return "BaseMhdr[" + application + "/" + module + ", function=" + function + ", groupId=" + groupId
				+ ", userId=" + userId + ", connectionType=" + connectionType + ", transactionNo=" + transactionNo
				+ "]";
	}
}
