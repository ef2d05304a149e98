package com.huawei.cloud.servicestage.contractmgmt.models;

import com.huawei.cloud.servicestage.contractmgmt.common.Util;

import java.io.File;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A data class of a project or a component schema of a contract. schemaData holds the names of the
 * parent types, each followed by Constants.SCHEMA_NAME_DELIMITER. equals is an exact match that
 * leaves out file and source. compareTo is looser and ignores the names.
 */
public class Schema implements Cloneable {
    private String packageName;

    private String name;

    private Set<Parameter> parameters;

    /**
     * The type the schema itself stands for when it is a map or list alias or an enum; null for a
     * plain class.
     */
    private String dataTypeName;

    private DataType dataType;

    private CollectionType collectionType;

    private String schemaData;

    private File file;

    private String source;

    public Schema(String packageName, String name, Set<Parameter> parameters) {
        this.packageName = packageName;
        this.name = name;
        this.parameters = parameters;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getName() {
        return this.name;
    }

    public Set<Parameter> getParameters() {
        return this.parameters;
    }

    public void setParameters(Set<Parameter> parameters) {
        this.parameters = parameters;
    }

    public String getDataTypeName() {
        return this.dataTypeName;
    }

    public void setDataTypeName(String dataTypeName) {
        this.dataTypeName = dataTypeName;
    }

    public DataType getDataType() {
        return this.dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public CollectionType getCollectionType() {
        return this.collectionType;
    }

    public void setCollectionType(CollectionType collectionType) {
        this.collectionType = collectionType;
    }

    public String getSchemaData() {
        return this.schemaData;
    }

    public void setSchemaData(String schemaData) {
        this.schemaData = schemaData;
    }

    public File getFile() {
        return this.file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Schemas group by their simple name, the same name data types refer to them by.
     */
    public String getGroupBySchemaName() {
        return this.name;
    }

    /**
     * A looser match than equals: names are not compared, so a contract schema matches a project
     * class of the same structure. The collection types must be the same. Null and empty parameter
     * sets count as the same; otherwise the sizes must match and each own parameter needs a
     * compareTo match in other.
     */
    public boolean compareTo(Schema other) {
        if (other == null) {
            return false;
        }

        if (this.collectionType != other.collectionType) {
            return false;
        }

        if (Util.isEmpty(this.parameters)) {
            return Util.isEmpty(other.parameters);
        }

        if (Util.isEmpty(other.parameters) || this.parameters.size() != other.parameters.size()) {
            return false;
        }

        for (Parameter param : this.parameters) {
            Set<Parameter> foundParams = other.parameters.stream().filter(otherParam -> param.compareTo(otherParam))
                    .collect(Collectors.toSet());

            if (Util.isEmpty(foundParams)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Copies the parameters with Parameter.clone; the other fields, file and source included, are
     * shared.
     */
    @Override
    public Schema clone() {
        Set<Parameter> params = null;
        if (this.parameters != null) {
            params = new HashSet<>();
            for (Parameter param : this.parameters) {
                params.add(param.clone());
            }
        }

        Schema newSchema = new Schema(this.packageName, this.name, params);
        newSchema.setDataTypeName(this.dataTypeName);
        newSchema.setDataType(this.dataType);
        newSchema.setCollectionType(this.collectionType);
        newSchema.setSchemaData(this.schemaData);
        newSchema.setFile(this.file);
        newSchema.setSource(this.source);
        return newSchema;
    }

    /**
     * Uses the same fields as equals, so file and source do not affect the hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.packageName, this.name, this.parameters, this.dataTypeName, this.dataType,
                this.collectionType, this.schemaData);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Schema other = (Schema) obj;
        return Objects.equals(this.packageName, other.packageName) && Objects.equals(this.name, other.name)
                && Objects.equals(this.parameters, other.parameters)
                && Objects.equals(this.dataTypeName, other.dataTypeName) && this.dataType == other.dataType
                && this.collectionType == other.collectionType && Objects.equals(this.schemaData, other.schemaData);
    }

    @Override
    public String toString() {
        // Shows at most the first 15 characters of source, like Endpoint.
        String source = this.source == null ? null
                : this.source.length() >= 15 ? this.source.substring(0, 15) : this.source;
        return "Schema [packageName=" + this.packageName + ", name=" + this.name + ", parameters=" + this.parameters
                + ", dataTypeName=" + this.dataTypeName + ", dataType=" + this.dataType + ", collectionType="
                + this.collectionType + ", schemaData=" + this.schemaData + ", file=" + this.file + ", source="
                + source + "]";
    }
}
