/*
 * Extends StorageColumnMapperV4 so that specific shard information is requested only for DATA
 * storage, keeping the storage type from the constructor for that check.
 */
package com.dorvitra.index.common;

import com.dorvitra.index.common.StorageInformation.PersistenceType;
import com.dorvitra.index.common.StorageInformation.StorageType;
import com.dorvitra.platformsdk.businesstypes.DSTProperty;

import java.util.List;

public class StorageColumnMapperV5 extends StorageColumnMapperV4
        implements StorageColumnMapperInterface {

    private StorageType typeOfStorage ;

    public StorageColumnMapperV5(int storageVersion, String datasetId, StorageType typeOfStorage,
            List<DSTProperty> dstProperties, PersistenceType persistAt) {

        super(storageVersion, datasetId, typeOfStorage, dstProperties, persistAt);
        this.typeOfStorage = typeOfStorage;
    }

    @Override
    public boolean isToAddSpecificShardInformation() {
        boolean isToAdd = false;
        // Any other storage type, including null, gives false.
        if (StorageType.DATA == typeOfStorage) {
            isToAdd = true;
        }
        return isToAdd;
    }

}
