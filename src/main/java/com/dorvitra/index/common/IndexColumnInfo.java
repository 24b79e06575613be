/*
 * Describes one column for index mapping: its id, the Elasticsearch field type name, its analyzer,
 * and flags for indexing, analysis and forced storage. The type is kept as a string, and the enum
 * setters translate into it through ICLConstants. JSON reads and writes the raw string under
 * "dataType" and skips unknown properties. Identity rests on columnId alone, so two instances with
 * the same id but different types are equal and hash alike.
 */
package com.dorvitra.index.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IndexColumnInfo {

    private String columnId = null;
    private String dataType = null;
    private String analyzer = null; // use string to pass around built in analyzer. Note custom analyzers should be pre-established.
    /**
     * Defaults to true, so column values are analyzed unless a caller turns this off.
     */
    private boolean isIndexAnalyzed = Boolean.TRUE; //if this is true then column values are analyzed
    private boolean indexAllowed = true;
    //This attribute is to compulsory store the field in ES.
    private boolean storefield = false;


    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * Maps the enum to its type name, for example ESDataType.STRING becomes "text"; hidden from
     * JSON so it does not clash with the string setter.
     */
    @JsonIgnore
    public void setDataType(ICLConstants.ESDataType esDataType) {
        this.dataType = ICLConstants.getElasticSearchBasicType(esDataType);
    }
    
    /**
     * DATE, DATETIME and TIME all become "date" and OBJECT becomes "object"; any value not listed
     * falls back to "text".
     */
    @JsonIgnore
    public void setDataType(SystemDataType dataType) {
        this.dataType = ICLConstants.getElasticSearchBasicType(dataType);
    }

    /**
     * Lets JSON restore an already mapped type name as is, with no translation.
     */
    @JsonProperty("dataType")
    private void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getAnalyzer() {
        return analyzer;
    }

    public void setAnalyzer(String analyzer) {
        this.analyzer = analyzer;
    }

    public boolean isIndexAllowed() {
        return indexAllowed;
    }

    public void setIndexAllowed(boolean indexAllowed) {
        this.indexAllowed = indexAllowed;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IndexCloumnInfo [columnId=").append(columnId).append(", dataType=").append(dataType)
        .append(", analyzer=").append(analyzer).append(", maxIndexableColumnContentBytes=")
        .append(", indexAllowed=").append(indexAllowed).append("]");
        return builder.toString();
    }

    @Override
    public int hashCode() {
        // Only columnId feeds the hash, which keeps it in step with equals; a null id gives 23 * 1
        // + 0 = 23.
        final int prime = 23;
        int result = 1;
        result = prime * result + ((columnId == null) ? 0 : columnId.hashCode());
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
        IndexColumnInfo other = (IndexColumnInfo) obj;
        if (columnId == null) {
            if (other.columnId != null) {
                return false;
            }
        } else if (!columnId.equals(other.columnId)) {
            return false;
        }
        return true;
    }

    public boolean isStorefield() {
        return storefield;
    }

    public void setStorefield(boolean storefield) {
        this.storefield = storefield;
    }

    public boolean getIndexAnalyzed () {
        return isIndexAnalyzed;
    }

    /**
     * Named "indexAnalyzed" so that JSON input uses the same property name that getIndexAnalyzed
     * produces on output.
     */
    @JsonProperty("indexAnalyzed")
    public void setIsIndexAnalyzed (boolean isIndexAnalyzed) {
        this.isIndexAnalyzed = isIndexAnalyzed;
    }
}
