/*
 * Extends the version 6 mapper so that malformed geo shapes are ignored for DATA storage, while
 * other storage types keep the inherited false.
 */
package com.dorvitra.index.common;

import com.dorvitra.index.common.StorageInformation.PersistenceType;
import com.dorvitra.index.common.StorageInformation.StorageType;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;

import java.util.List;

public class StorageColumnMapperV7 extends StorageColumnMapperV6
        implements StorageColumnMapperInterface {

    private StorageType typeOfStorage = null;

    public StorageColumnMapperV7(int storageVersion, String datasetId, StorageType typeOfStorage,
            List<DSTProperty> dstProperties, PersistenceType persistAt) {

        super(storageVersion, datasetId, typeOfStorage, dstProperties, persistAt);
        this.typeOfStorage = typeOfStorage;
    }
    
    @Override
    public boolean isToIgnoreMalformedGeoShape() {
        boolean ignoreMalformedShape = false;
        // Compares against the storage type passed to the constructor; a null or non-DATA type
        // leaves the flag false.
        if (typeOfStorage ==  StorageType.DATA) {
            ignoreMalformedShape = true;
        }
        return ignoreMalformedShape;
    }

}
