/*
 * Chooses the column mapper implementation from a storage version number. Every mapper receives
 * the same arguments: the version, the dataset id, the storage type, the DST properties and the
 * persistence target. Versions 0, 1 and 2 share one class, and 3 through 8 each have their own.
 */
package com.dorvitra.index.common;

import com.dorvitra.platformsdk.businesstypes.DSTProperty;

import java.util.List;

public class StorageColumnMapperFactory {
	/**
	 * The private constructor leaves only the static method usable.
	 */
	private StorageColumnMapperFactory() {
	}

	/**
	 * It either returns a new mapper or throws, so it never returns null. Any version outside 0 to
	 * 8, including negatives, throws UnsupportedOperationException. For example, 9 produces
	 * "Storage column mapper for version : 9 not supported." The version number itself is also
	 * handed to the mapper.
	 */
	public static StorageColumnMapperInterface getStorageColumnMapper(int storageVersion, String datasetId,
			StorageInformation.StorageType typeOfStorage, List<DSTProperty> dstProperties,
			StorageInformation.PersistenceType persistAt) {

		StorageColumnMapperInterface storageColumnMapper = null;

		/* Versions 0 to 2 share one mapper; later versions each have their own. */
		if (2 == storageVersion || 1 == storageVersion || 0 == storageVersion) {
			storageColumnMapper = new StorageColumnMapperUptoV2(storageVersion, datasetId, typeOfStorage, dstProperties,
					persistAt);
		} else if (3 == storageVersion) {
			storageColumnMapper = new StorageColumnMapperV3(storageVersion, datasetId, typeOfStorage, dstProperties,
					persistAt);
		} else if (4 == storageVersion) {
			storageColumnMapper = new StorageColumnMapperV4(storageVersion, datasetId, typeOfStorage, dstProperties,
					persistAt);
		} else if (5 == storageVersion) {
			storageColumnMapper = new StorageColumnMapperV5(storageVersion, datasetId, typeOfStorage, dstProperties,
					persistAt);
		} else if (6 == storageVersion) {
			storageColumnMapper = new StorageColumnMapperV6(storageVersion, datasetId, typeOfStorage, dstProperties,
					persistAt);
		} else if (7 == storageVersion) {
			storageColumnMapper = new StorageColumnMapperV7(storageVersion, datasetId, typeOfStorage, dstProperties,
					persistAt);
		} else if (8 == storageVersion) {

			storageColumnMapper = new StorageColumnMapperV8(storageVersion, datasetId, typeOfStorage, dstProperties,
					persistAt);
		} else {

			throw new UnsupportedOperationException(
					new StringBuilder("Storage column mapper for version : ").append(storageVersion)
							.append(" not supported.").toString());
		}

		return storageColumnMapper;
	}
}
