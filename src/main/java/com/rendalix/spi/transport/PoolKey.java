/*
 * Map key pairing a group ID with a provider ID, compared without regard to case. Both IDs are
 * uppercased on construction and null becomes "". equals and hashCode use the same two fields, so
 * equal keys hash alike.
 */
package com.rendalix.spi.transport;

/**
 * Immutable pool key.
 */
public class PoolKey {

	private final String groupID;
	private final String providerID;

	/**
	 * @param groupID Group ID
	 * @param providerID Provider ID
	 */
	public PoolKey(String groupID, String providerID) {

		// For example, ("grp1", null) and ("GRP1", "") build equal keys.
		this.groupID = groupID == null ? "" : groupID.toUpperCase();
		this.providerID = providerID == null ? "" : providerID.toUpperCase();
	}

	/**
	 * @return group ID
	 */
	public String getGroupID() {

		return this.groupID;
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		else if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		else {
			// Reached only for another key of exactly this class; both keys' fields are already
			// uppercased, so plain equals gives the case-insensitive match.
			PoolKey p = (PoolKey) obj;
			return p.getProviderID().equals(this.getProviderID()) && p.getGroupID().equals(this.getGroupID());

		}
	}

	@Override
	public int hashCode() {

		int hash = 7;
		hash = 31 * hash + this.getProviderID().hashCode();
		hash = 31 * hash + this.getGroupID().hashCode();
		return hash;
	}

	/**
	 * @return Provider ID
	 */
	public String getProviderID() {

		return this.providerID;
	}

	@Override
	public String toString() {

		return "PoolKey<" + groupID + "," + providerID + ">";
	}
}
