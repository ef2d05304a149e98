/*
 * Holds one HTTP response of an API description: a status code kept as text, the body type as a
 * name plus a DataType and CollectionType, a description and free-form paramData. It offers two
 * kinds of sameness. equals and hashCode use the code, both type fields, the collection type and
 * the description. compareTo is a looser match: it ignores the type name and description, treats a
 * null DataType like VOID, and lets empty, 'default' and 2xx codes stand in for each other.
 */
package com.huawei.cloud.servicestage.contractmgmt.models;

import com.huawei.cloud.servicestage.contractmgmt.common.Util;

/**
 * Model representing the HTTP response
 *
 */
public class Response implements Cloneable {

	private String code;
	private String dataTypeName;
	private DataType dataType;
	private CollectionType collectionType;
	private String description;
	/**
	 * paramData is left out of equals and hashCode, so two responses that differ only here
	 * compare equal.
	 */
	private String paramData;

	/**
	 * Leaves paramData null; the six-argument form below sets it as well.
	 */
	public Response(String code, String dataTypeName, DataType dataType, CollectionType collectionType,
			String description) {

		super();
		setCode(code);
		setDataTypeName(dataTypeName);
		setDataType(dataType);
		setCollectionType(collectionType);
		setDescription(description);
	}

	public Response(String code, String dataTypeName, DataType dataType, CollectionType collectionType,
			String description, String paramData) {
		
		super();
		setCode(code);
		setDataTypeName(dataTypeName);
		setDataType(dataType);
		setCollectionType(collectionType);
		setDescription(description);
		setParamData(paramData);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Parses the stored code on each call, so "404" gives 404, while "default", " 404", "" or null
	 * all give -1.
	 */
	public int getCodeAsNumber() {
		return getCodeAsNumber(this.code);
	}

	public void setParamData(String paramData) {
		this.paramData = paramData;
	}

	public String getParamData() {
		return this.paramData;
	}

	// returns -1 when the code is not a number
	private int getCodeAsNumber(String codeValue) {
		try {
			int respCode = Integer.valueOf(codeValue);
			return respCode;
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same five fields that equals checks, so equal responses get equal hashes as
		// HashSet and HashMap require.
		result = prime * result + ((code == null) ? 0 : code.hashCode());
		result = prime * result + ((collectionType == null) ? 0 : collectionType.hashCode());
		result = prime * result + ((dataType == null) ? 0 : dataType.hashCode());
		result = prime * result + ((dataTypeName == null) ? 0 : dataTypeName.hashCode());
		result = prime * result + ((description == null) ? 0 : description.hashCode());
		return result;
	}

	// deep equality checking for response
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Response other = (Response) obj;

		if (!equalsCode(other.code))
			return false;
		if (!equalsDataType(other.dataTypeName, other.dataType, other.collectionType))
			return false;
		if (description == null) {
			if (other.description != null)
				return false;
		} else if (!description.equals(other.description))
			return false;
		return true;
	}

	private boolean equalsCode(String otherCode) {
		if (code == null) {
			if (otherCode != null)
				return false;
		} else if (!code.equals(otherCode))
			return false;
		return true;
	}

	private boolean equalsDataType(String otherDataTypeName, DataType otherDataType, CollectionType otherCollectionType) {
		// CollectionType and DataType are compared with !=, by reference, while the type name
		// needs a null-aware equals.
		if (this.collectionType != otherCollectionType)
			return false;
		if (this.dataType != otherDataType)
			return false;
		if (this.dataTypeName == null) {
			if (otherDataTypeName != null)
				return false;
		} else if (!this.dataTypeName.equals(otherDataTypeName))
			return false;
		return true;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public CollectionType getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(CollectionType collectionType) {
		this.collectionType = collectionType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Response clone() {

		// Builds a new Response through the constructor, sharing the field references, instead of
		// calling Object.clone, so no CloneNotSupportedException path exists.
		return new Response(this.getCode(), this.getDataTypeName(), this.getDataType(), this.getCollectionType(),
				this.getDescription(), this.getParamData());
	}

	@Override
	public String toString() {
		return "Response [code=" + code + ", dataTypeName=" + dataTypeName + ", dataType=" + dataType
				+ ", collectionType=" + collectionType + ", description=" + description + ", paramData=" + paramData
				+ "]";
	}

	// shallow comparison for response
	public boolean compareTo(Response endpointResp) {

		if (endpointResp == null)
			return false;

		// Checks run in the order code, DataType, CollectionType and stop at the first mismatch;
		// dataTypeName and description are never read, so responses whose type names differ still
		// match here.
		if (!compareResponseCode(endpointResp.getCode()))
			return false;

		if (!compareDataType(endpointResp.dataType))
			return false;

		if (this.collectionType != endpointResp.collectionType)
			return false;

		return true;
	}

	private boolean compareDataType(DataType endpointDataType) {

		// if both are null, then true (void and void)
		boolean isNull = this.dataType == null || this.dataType == DataType.VOID;
		boolean isOtherNull = endpointDataType == null || endpointDataType == DataType.VOID;
		if (isNull && isOtherNull) {
			return true;
		}

		// Past the VOID check the DataTypes must be the same constant: null against VOID matched
		// above, but null against OBJECT fails here.
		if (this.dataType != endpointDataType)
			return false;

		return true;
	}

	/**
	 * Compares this (contract) response code with the endpoint response code. A
	 * contract code of 'default' matches any endpoint code; an empty endpoint
	 * code matches a 2xx contract code.
	 */
	private boolean compareResponseCode(String endpointRespCode) {
		// A non-numeric contract code parses to -1, which always fails the 2xx test below.
		int intThisRespCode = getCodeAsNumber(this.code);

		
		// A non-null answer settles the case of an empty contract code; past it, Util.isEmpty has
		// judged this.code not empty.
		Boolean result = compareEmptyRespCode(endpointRespCode);
		if (result != null) {
			return result;
		}

		else if (this.code.equalsIgnoreCase("default"))
			return true;


		else if (Util.isEmpty(endpointRespCode)) {
			// For example, contract "201" with an empty endpoint code matches, while contract
			// "404" does not.
			if (intThisRespCode >= 200 && intThisRespCode <= 299)
				return true;
			else
				return false;

		}
		else if (!this.code.equals(endpointRespCode)) {
			return false;
		}
		return true;
	}

	private Boolean compareEmptyRespCode(String endpointRespCode) {
		// A non-numeric endpoint code parses to -1 and fails the 2xx range below; for example
		// "204" matches an empty contract code and "500" does not.
		int intOtherRespCode = getCodeAsNumber(endpointRespCode);

		// an empty contract code matches an empty, 'default' or 2xx endpoint
		// code; null means this code is not empty
		if (Util.isEmpty(this.code)) {

			if (Util.isEmpty(endpointRespCode)) {
				return true;
			} else if (endpointRespCode.equalsIgnoreCase("default")) {
				return true;
			}

			else {
				if (intOtherRespCode >= 200 && intOtherRespCode <= 299)
					return true;
				else
					return false;
			}

		}
		return null;
	}

}
