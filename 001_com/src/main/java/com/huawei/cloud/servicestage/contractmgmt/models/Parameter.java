/*
 * Describes one request parameter, or a bare type through the three-argument constructor: name,
 * type name, DataType, collection shape, required flag, location and free-form paramData. equals
 * and hashCode use six of the seven fields and leave out paramData, so two parameters that differ
 * only there are equal and collapse into one in a HashSet. compareTo is a separate, looser match
 * used by Endpoint: it treats QUERY and REQUEST_BODY as the same location, lets ENUM stand in for
 * STRING or OBJECT, and skips names of body parameters. clone copies all seven fields into a new
 * instance.
 */
package com.huawei.cloud.servicestage.contractmgmt.models;

public class Parameter implements Cloneable {
    private String name;

    private String dataTypeName;

    private DataType dataType;

    private CollectionType collectionType;

    private Boolean required;

    private ParameterType paramType;

    private String paramData;

    public Parameter(String name, String dataTypeName, DataType dataType, CollectionType collectionType,
            Boolean required, ParameterType paramType, String paramData) {
        this.setName(name);
        this.setDataTypeName(dataTypeName);
        this.setDataType(dataType);
        this.setCollectionType(collectionType);
        this.setRequired(required);
        this.setParamType(paramType);
        this.setParamData(paramData);
    }

    /**
     * Leaves paramData null; the shorter constructors chain here, so they leave it null as well.
     */
    public Parameter(String name, String dataTypeName, DataType dataType, CollectionType collectionType,
            Boolean required, ParameterType paramType) {
        this.setName(name);
        this.setDataTypeName(dataTypeName);
        this.setDataType(dataType);
        this.setCollectionType(collectionType);
        this.setRequired(required);
        this.setParamType(paramType);
    }

    /**
     * required stays null, which equals treats as different from Boolean.FALSE.
     */
    public Parameter(String name, String dataTypeName, DataType dataType, CollectionType collectionType,
            ParameterType paramType) {
        this(name, dataTypeName, dataType, collectionType, null, paramType);
    }

    /**
     * Also leaves collectionType null.
     */
    public Parameter(String name, String dataTypeName, DataType dataType, ParameterType paramType) {
        this(name, dataTypeName, dataType, null, paramType);
    }

    /**
     * Type-only form: name, required, paramType and paramData all stay null.
     */
    public Parameter(String dataTypeName, DataType dataType, CollectionType collectionType) {
        this.setDataType(dataType);
        this.setDataTypeName(dataTypeName);
        this.setCollectionType(collectionType);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataTypeName() {
        return this.dataTypeName;
    }

    public void setDataTypeName(String dataTypeName) {
        this.dataTypeName = dataTypeName;
    }

    public CollectionType getCollectionType() {
        return this.collectionType;
    }

    public void setCollectionType(CollectionType collectionType) {
        this.collectionType = collectionType;
    }

    public ParameterType getParamType() {
        return this.paramType;
    }

    /**
     * Returns the boxed flag, which can be null; unboxing a null Boolean throws
     * NullPointerException.
     */
    public Boolean isRequired() {
        return this.required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }

    public void setParamType(ParameterType paramType) {
        this.paramType = paramType;
    }

    public void setParamData(String paramData) {
        this.paramData = paramData;
    }

    public String getParamData() {
        return this.paramData;
    }

    @Override
    public Parameter clone() {
        return new Parameter(this.getName(), this.getDataTypeName(), this.getDataType(), this.getCollectionType(),
                this.isRequired(), this.getParamType(), this.getParamData());
    }

    /**
     * Combines the same six fields that equals checks, so equal parameters always hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = (prime * result) + ((this.collectionType == null) ? 0 : this.collectionType.hashCode());
        result = (prime * result) + ((this.dataType == null) ? 0 : this.dataType.hashCode());
        result = (prime * result) + ((this.dataTypeName == null) ? 0 : this.dataTypeName.hashCode());
        result = (prime * result) + ((this.name == null) ? 0 : this.name.hashCode());
        result = (prime * result) + ((this.paramType == null) ? 0 : this.paramType.hashCode());
        result = (prime * result) + ((this.required == null) ? 0 : this.required.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Parameter other = (Parameter) obj;

        if (!this.equalsDataType(other.dataTypeName, other.dataType, other.collectionType)) {
            return false;
        }

        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }

        if (this.paramType != other.paramType) {
            return false;
        }

        if (!this.equalsRequires(other.required)) {
            return false;
        }

        return true;
    }

    /**
     * Requires the same collection shape and DataType constant, and null-safe equal type names.
     */
    private boolean equalsDataType(String dataTypeName, DataType dataType, CollectionType collectionType) {

        if (this.collectionType != collectionType) {
            return false;
        }

        if (this.dataType != dataType) {
            return false;
        }

        if (!java.util.Objects.equals(this.dataTypeName, dataTypeName)) {
            return false;
        }

        return true;
    }

    private boolean equalsRequires(Boolean required) {
        if (this.required == null) {
            if (required != null) {
                return false;
            }
        } else if (!this.required.equals(required)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Parameter [name=" + this.name + ", dataTypeName=" + this.dataTypeName + ", dataType=" + this.dataType
                + ", collectionType=" + this.collectionType + ", required=" + this.required + ", paramType="
                + this.paramType + ", paramData=" + this.paramData + "]";
    }

    public DataType getDataType() {
        return this.dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Looser match than equals: compatible locations, identical collection shape, compatible data
     * types, and equal names unless this parameter is a request body; required and paramData play
     * no part. The name check looks only at this side's type, so a body parameter here matches a
     * query parameter of any name there, but the reverse holds only when the names agree.
     */
    public boolean compareTo(Parameter other) {
        if (other == null) {
            return false;
        }

        if (!this.compareParamType(other.paramType)) {
            return false;
        }

        if (this.collectionType != other.collectionType) {
            return false;
        }

        if (!this.compareDataType(other.getDataType())) {
            return false;
        }

        if(ParameterType.REQUEST_BODY != paramType) {
            if (!this.compareParamName(other.name)) {
                return false;
            }
        }

        return true;
    }

    /**
     * QUERY and REQUEST_BODY match each other and themselves. Any other location must match
     * exactly, so PATH against HEADER fails and a null location matches only null.
     */
    private boolean compareParamType(ParameterType other) {
        if(ParameterType.REQUEST_BODY == this.paramType
                || ParameterType.QUERY == this.paramType) {
            return ParameterType.REQUEST_BODY == other
                    || ParameterType.QUERY == other;
        } else {
            return paramType == other;
        }
    }

    /**
     * ENUM on either side matches STRING, OBJECT or ENUM on the other; any other pair must be the
     * same constant. Examples: ENUM vs OBJECT is true, ENUM vs INTEGER is false, NUMBER vs NUMBER
     * is true, null here vs STRING is false, and both null is true.
     */
    private boolean compareDataType(DataType other) {
        if (this.dataType == null && other != null) {
            return false;
        }

        if(DataType.ENUM.equals(dataType)) {
            if(DataType.STRING.equals(other) || DataType.OBJECT.equals(other)) {
                return true;
            } else if(DataType.ENUM.equals(other)) {
                return true;
            }

            return false;
        } else if(DataType.ENUM.equals(other)) {
            if(DataType.STRING.equals(dataType) || DataType.OBJECT.equals(dataType)) {
                return true;
            } else if(DataType.ENUM.equals(dataType)) {
                return true;
            }

            return false;
        }

        return dataType == other;
    }

    /**
     * Null-safe name equality: null matches only null.
     */
    private boolean compareParamName(String other) {
        if (this.name == null) {
            if (other != null) {
                return false;
            }
        } else if (!this.name.equals(other)) {
            return false;
        }

        return true;
    }
}
