/*
 * Extends the version 5 mapper with a document id that is always hashed: the primary key, the
 * active data id when one is given, and the dataset id are joined and turned into a SHA string.
 */
package com.dorvitra.index.common;

import com.dorvitra.index.common.StorageInformation.PersistenceType;
import com.dorvitra.index.common.StorageInformation.StorageType;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;

import java.util.List;

public class StorageColumnMapperV6 extends StorageColumnMapperV5
        implements StorageColumnMapperInterface {

    private final static String DS_ID_SEPERATOR_IN_DOC_ID = "#";
    /**
     * Own copy of the dataset id, set in the constructor and read only by getDocId.
     */
    private String dsid;

    public StorageColumnMapperV6(int storageVersion, String datasetId, StorageType typeOfStorage,
            List<DSTProperty> dstProperties, PersistenceType persistAt) {

        super(storageVersion, datasetId, typeOfStorage, dstProperties, persistAt);
        this.dsid=datasetId;
    }

    @Override
    public String getDocId(String primaryKey, Long activeDataId) {
        String tempId = primaryKey;

        if (null != activeDataId) {
            tempId = tempId + "__" + activeDataId;
        }

        // E.g. key "k1", activeDataId 7 and dsid "ds1" give "k1__7#ds1" before hashing, or
        // "k1#ds1" with no activeDataId. A null key turns into the text "null".
        tempId = String.join(DS_ID_SEPERATOR_IN_DOC_ID, tempId, dsid);

        String docId = Utility.getInstance().convertToSHAString(tempId.getBytes());

        // If hashing returns null, the joined text is used unhashed.
        if (docId == null) {
            docId = tempId;
        }
        return docId;
    }

}
