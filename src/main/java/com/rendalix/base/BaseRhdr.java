package com.rendalix.base;

import com.rendalix.common.FormatException;
import com.rendalix.common.SocketString;

import java.math.BigDecimal;

/**
 * The header of every response. On the socket string its fields stand in this order:
 * application, module, groupId, connectionType, transactionNo, sequenceNo, returnCode,
 * errorLocation, errorMessage.
 */
public class BaseRhdr implements Cloneable {

	private String application;
	private String module;
	private String groupId;
	private String connectionType;
	private BigDecimal transactionNo;
	private BigDecimal sequenceNo;
	private BigDecimal returnCode;
	private String errorLocation;
	private String errorMessage;

	public BaseRhdr() {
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

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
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

	public BigDecimal getSequenceNo() {
		return sequenceNo;
	}

	public void setSequenceNo(BigDecimal sequenceNo) {
		this.sequenceNo = sequenceNo;
	}

	public BigDecimal getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(BigDecimal returnCode) {
		this.returnCode = returnCode;
	}

	public String getErrorLocation() {
		return errorLocation;
	}

	public void setErrorLocation(String errorLocation) {
		this.errorLocation = errorLocation;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the header fields of a response's socket string
	 * @throws FormatException when a value cannot be encoded
	 */
	public String toSocketString() throws FormatException {
		return SocketString.join(application, module, groupId, connectionType, transactionNo, sequenceNo, returnCode,
				errorLocation, errorMessage);
	}

	/**
	 * @param socketString the header alone or a whole response line
	 * @return the header of the socket string
	 * @throws FormatException when the header is not a response header
	 */
	public static BaseRhdr fromSocketString(String socketString) throws FormatException {
		String[] f = SocketString.header(socketString, 9);
		BaseRhdr rhdr = new BaseRhdr();
		rhdr.setApplication(f[0]);
		rhdr.setModule(f[1]);
		rhdr.setGroupId(f[2]);
		rhdr.setConnectionType(f[3]);
		rhdr.setTransactionNo(SocketString.number(f[4]));
		rhdr.setSequenceNo(SocketString.number(f[5]));
		rhdr.setReturnCode(SocketString.number(f[6]));
		rhdr.setErrorLocation(f[7]);
		rhdr.setErrorMessage(f[8]);
		return rhdr;
	}

	@Override
	public BaseRhdr clone() {
		try {
			return (BaseRhdr) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return "BaseRhdr[" + application + "/" + module + ", groupId=" + groupId + ", connectionType="
				+ connectionType + ", transactionNo=" + transactionNo + ", returnCode=" + returnCode
				+ ", errorLocation=" + errorLocation + ", errorMessage=" + errorMessage + "]";
	}
}
