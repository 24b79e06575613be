package com.dorvitra.index.provider.es;

import com.dorvitra.datastorequery.common.Constants;
import com.dorvitra.datastorequery.queries.ColumnInfo;
import com.dorvitra.datastorequery.queries.DataStoreQuery;
import com.dorvitra.datastorequery.queries.FilterQuery;
import com.dorvitra.datastorequery.queries.FilterQueryObject;
import com.dorvitra.datastorequery.queries.OuterFilterObject;
import com.dorvitra.datastorequery.queries.transformation.AggregationTransform;
import com.dorvitra.datastorequery.queries.transformation.Dimension;
import com.dorvitra.index.common.IndexCommunicationConfiguration;
import com.dorvitra.index.common.IndexStatusInfo;
import com.dorvitra.index.common.SnapshotStatusInfo;
import com.dorvitra.index.common.StorageInformation;
import com.dorvitra.index.interfaces.IndexCommunicator;
import com.dorvitra.platformsdk.businesstypes.DSTDetails;
import com.dorvitra.platformsdk.businesstypes.SystemDataType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsResponse;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotRequest;
import org.elasticsearch.action.admin.cluster.snapshots.status.SnapshotShardsStats;
import org.elasticsearch.action.admin.cluster.snapshots.status.SnapshotStatus;
import org.elasticsearch.action.admin.cluster.snapshots.status.SnapshotsStatusRequest;
import org.elasticsearch.action.admin.cluster.snapshots.status.SnapshotsStatusResponse;
import org.elasticsearch.action.admin.indices.forcemerge.ForceMergeResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.cluster.health.ClusterIndexHealth;
import org.elasticsearch.cluster.metadata.RepositoryMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.repositories.fs.FsRepository;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.aggregations.metrics.InternalCardinality;
import org.elasticsearch.snapshots.SnapshotInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchIndexCommunicator
		implements IndexCommunicator
{

	/** LOGGER. */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(ElasticSearchIndexCommunicator.class);

	/**
	 * Connection manager for data node operations
	 */
	private ElasticConnectionManager esDataNodeConnectionmanager = null;
	/**
	 * Connection manager for meta operations
	 */
	private ElasticConnectionManager esMetaNodeConnectionmanager = null;
	/**
	 * Communicator configuration parameters.
	 */
	private IndexCommunicationConfiguration communicatorConfiguration = null;


	/**
	 * Gets the cardinality of each dimension.
	 *
	 * @param response
	 * @param aggTransformQuery
	 * @return map of dimension column id to its cardinality
	 */
	private Map<String, Long> getCardinalityForEachDimention(SearchResponse response,
			AggregationTransform aggTransformQuery)
	{
		// Dimensions whose aggregation is missing from the response are left out of the map. An
		// absent response or no dimensions gives an empty map.
		Map<String, Long> dimentionCardinalityMap = new HashMap<>();
		InternalCardinality termsUcount = null;

		if (response != null && aggTransformQuery.getDimensions() != null
				&& !aggTransformQuery.getDimensions().isEmpty())
		{

			for (Dimension dimensionQuery : aggTransformQuery.getDimensions())
			{

				termsUcount = response.getAggregations().get(dimensionQuery.getColumnAlias());
				if (termsUcount != null)
				{
					long uniqueCountVal = termsUcount.getValue();
					dimentionCardinalityMap.put(dimensionQuery.getColumnInfo().getColumnId(),
							uniqueCountVal);
				}
			}
			return dimentionCardinalityMap;
		}
		return dimentionCardinalityMap;
	}

	/**
	 * Gets the cardinality for count distinct transformation along with dimensions.
	 *
	 * @param response
	 *            the response of aggregation query fired over dimension for retrieving unique count
	 * @param aggTransformQuery
	 *            the {@link AggregationTransform} object
	 * @return the highest cardinality for an aggregation query
	 */
	private long getCardinalityForUniqueCount(SearchResponse response,
			AggregationTransform aggTransformQuery)
	{
		// This starts at 1, so the result is never below 1, even when there are no dimensions or
		// no aggregations matched. It returns the largest distinct count among the dimensions.
		long cardinality = 1;
		InternalCardinality termsUcount = null;

		if (response != null && aggTransformQuery.getDimensions() != null
				&& !aggTransformQuery.getDimensions().isEmpty())
		{

			for (Dimension dimensionQuery : aggTransformQuery.getDimensions())
			{

				termsUcount = response.getAggregations().get(dimensionQuery.getColumnAlias());
				if (termsUcount != null)
				{
					long uniqueCountVal = termsUcount.getValue();
					if (uniqueCountVal > cardinality)
					{
						cardinality = uniqueCountVal;
					}
				}
			}
			return cardinality;
		}
		return cardinality;
	}

	/**
	 * Gets the aggregation depth.
	 *
	 * @param aggQueryObjMaster
	 *            the aggregation queries
	 * @return the count of dimensions in the aggregation transform, or 0
	 */
	private int getAggregationDepth(DataStoreQuery aggQueryObjMaster)
	{
		// Only AGGREGATE transformations have depth; any other transformation, or none, gives 0.
		int depth = 0;
		if (aggQueryObjMaster.getTransformationQueries() != null
				&& aggQueryObjMaster.getTransformationQueries()
						.getTransformationType() == Constants.TransformationType.AGGREGATE)
		{
			AggregationTransform transform = aggQueryObjMaster.getTransformationQueries()
					.getAggregationTransform();
			if (transform != null && transform.getDimensions() != null)
			{
				depth = transform.getDimensions().size();
			}
		}
		return depth;
	}


	private void transformQueryObjectForDSFilter(DataStoreQuery query,
			StorageInformation storageInformation)
	{
		try
		{
			// A missing pre-filter is replaced by an empty one, so the dataset filters are still
			// applied.
			OuterFilterObject outerFilter = query.getPreFilterQuery();
			if (outerFilter == null)
			{
				outerFilter = new OuterFilterObject();
			}

			if (outerFilter.getFilterCondition() == Constants.FilterCondition.OR)
			{

				Map<String, FilterQueryObject> queryMap = outerFilter.getFilterQueries();

				outerFilter = new OuterFilterObject();
				// When the existing pre-filter is an OR group, its queries are moved into a new
				// inner OR object so that the AND filters added below cannot widen to OR with the
				// caller's conditions. The result is (caller OR group) AND (dataset filters).
				FilterQueryObject filterQueryObject = new FilterQueryObject("#2",
						Constants.FilterCondition.OR);
				List<FilterQuery> filters = new ArrayList<>(1);

				filterQueryObject.setQueries(filters);
				filterQueryObject.setInnerQueries(queryMap);
				outerFilter.addFilterQuery(filterQueryObject);
			}

			// Restricts results to this storage's dataset id. It is always added, and it is AND-ed
			// with every other pre-filter condition.
			FilterQueryObject filterQueryObject = new FilterQueryObject("#1",
					Constants.FilterCondition.AND);
			List<String> value = new ArrayList<>(1);
			List<FilterQuery> filters = new ArrayList<>(1);

			value.add(storageInformation.getDsid());

			ColumnInfo columnInfo = new ColumnInfo("sys_dsid_c57d41f4", SystemDataType.STRING);
			FilterQuery filterQuery = new FilterQuery(Constants.FilterCriteria.EQUALS, columnInfo);

			filterQuery.setCaseSensitive(false);
			filterQuery.setValues(value);
			filters.add(filterQuery);

			// The active-data-id filter is added only when an id is set; otherwise rows of every
			// data id for the dataset can match.
			if (storageInformation.getActiveDataId() != null)
			{
				List<String> valueDsVersion = new ArrayList<>(1);
				// The id is passed as its string form, for example 42 becomes "42", because filter
				// values are strings even for a LONG column.
				valueDsVersion.add("" + storageInformation.getActiveDataId());

				ColumnInfo columnInfoDsVersion = new ColumnInfo("sys_ds_active_data_id_c57d41f7",
						SystemDataType.LONG);
				FilterQuery filterQueryDsVersion = new FilterQuery(Constants.FilterCriteria.EQUALS,
						columnInfoDsVersion);

				filterQueryDsVersion.setCaseSensitive(false);
				filterQueryDsVersion.setValues(valueDsVersion);
				filters.add(filterQueryDsVersion);
			}

			// Add Edit State filter
			if (!query.isFetchUserDeletedRecords())
			{
				List<String> editValue = new ArrayList<>(1);
				editValue.add(DSTDetails.EditType.DELETED.name());

				ColumnInfo editStateColumnInfo = new ColumnInfo("_dorvitra_edit_",
						SystemDataType.STRING);
				FilterQuery editFilterQuery = new FilterQuery(Constants.FilterCriteria.NOTEQUALS,
						editStateColumnInfo);

				editFilterQuery.setCaseSensitive(false);
				editFilterQuery.setValues(editValue);
				filters.add(editFilterQuery);
			}

			filterQueryObject.setFilterCondition(Constants.FilterCondition.AND);
			filterQueryObject.setQueries(filters);
			outerFilter.addFilterQuery(filterQueryObject);

			query.setPreFilterQuery(outerFilter);
		}
		catch (Exception ex)
		{
			LOGGER.error("Error occured in transforming filter object, Exception: ", ex);
		}
	}

	private void populateMappedSelectedColumns(DataStoreQuery query,
			SearchRequestBuilder searchRequest, StorageInformation storageInfo)
	{
		String[] mappedSelectedColumns = null;
		int index = 0;

		// Only DATA storage maps logical column ids to storage column ids. Other storage types use
		// the selected ids as they are.
		if (StorageInformation.StorageType.DATA == storageInfo.getStorageType())
		{
			List<String> selectedColumns = query.getSelectedColumnIds();
			if (null != selectedColumns && !selectedColumns.isEmpty())
			{
				// One slot is reserved for "_dorvitra_id_" when the caller did not select it. For
				// example, 3 selected columns give an array of 4 with the id last.
				int size = selectedColumns.size();
				if (!(selectedColumns.contains("_dorvitra_id_")))
				{
					size++;
				}

				// selected columns
				mappedSelectedColumns = new String[size];
				for (String selectedColumn : selectedColumns)
				{
					mappedSelectedColumns[index] = storageInfo.getStorageColumnId(selectedColumn);
					index++;
				}

				if (!(selectedColumns.contains("_dorvitra_id_")))
				{
					mappedSelectedColumns[index] = storageInfo
							.getStorageColumnId("_dorvitra_id_");
				}
			}
		}
		else if (null != query.getSelectedColumnIds() && !query.getSelectedColumnIds().isEmpty())
		{
			mappedSelectedColumns = query.getSelectedColumnIds().toArray(new String[0]);
		}

		// Fetch-source filtering is set only when columns were selected; otherwise the full source
		// is returned.
		if (null != mappedSelectedColumns)
		{
			searchRequest.setFetchSource(mappedSelectedColumns, null);
		}
	}


	/**
	 * This is the list form of the mapping in populateMappedSelectedColumns. It replaces the
	 * query's selected ids with storage ids and appends "_dorvitra_id_" when it is absent. Because it
	 * overwrites the query, calling it twice would map ids that are already mapped.
	 */
	private void updateMappedSelectedColumns(DataStoreQuery query, StorageInformation storageInfo)
	{
		if (StorageInformation.StorageType.DATA == storageInfo.getStorageType())
		{
			List<String> mappedColumns = null;
			List<String> selectedColumns = query.getSelectedColumnIds();
			if (null != selectedColumns && !selectedColumns.isEmpty())
			{
				mappedColumns = new ArrayList<>(selectedColumns.size());
				for (String selectedColumn : selectedColumns)
				{
					mappedColumns.add(storageInfo.getStorageColumnId(selectedColumn));
				}

				if (!(selectedColumns.contains("_dorvitra_id_")))
				{
					mappedColumns.add(storageInfo.getStorageColumnId("_dorvitra_id_"));
				}
				query.setSelectedColumnIds(mappedColumns);
			}
		}
	}

	/**
	 * Every storage type except META uses the data-node manager, including a null type.
	 */
	private ElasticConnection getConnection(StorageInformation.StorageType typeOfStorage)
	{
		ElasticConnectionManager connectionManager = esDataNodeConnectionmanager;
		if (StorageInformation.StorageType.META == typeOfStorage)
		{
			connectionManager = esMetaNodeConnectionmanager;
		}
		return connectionManager.acquireElasticConnection();
	}

	/**
	 * The type must match the one used in getConnection, so the connection is returned to the
	 * manager it came from.
	 */
	private void releaseConnection(ElasticConnection connectionToRelease,
			StorageInformation.StorageType typeOfStorage)
	{
		if (connectionToRelease != null)
		{
			if (typeOfStorage == StorageInformation.StorageType.META)
			{
				esMetaNodeConnectionmanager.releaseConnection(connectionToRelease);
			}
			else
			{
				esDataNodeConnectionmanager.releaseConnection(connectionToRelease);
			}
		}
	}


	/**
	 * Method to forceMergeIndex.
	 *
	 * @param indexId
	 */
	private void forceMergeIndex(String indexId)
	{
		// to count the gross time taken to complete
		long grossStartTime = System.currentTimeMillis();
		long grossEndTime = 0;
		ElasticConnection connection = null;
		ForceMergeResponse mergeResponse = null;

		try
		{
			connection = getConnection(StorageInformation.StorageType.META);
			if (indexId != null)
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("forceMergeIndex(), Index : '{}' before merge segment ", indexId);
				}

				// force merge the index to expunge the deleted documents
				mergeResponse = connection.getClient().admin().indices()
						.prepareForceMerge(indexId).setOnlyExpungeDeletes(true).setFlush(true)
						.execute().actionGet();

				if (mergeResponse != null && mergeResponse.getStatus() == RestStatus.OK)
				{

					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug("merged segments in Index '{}'", indexId);
					}
				}
				else
				{
					LOGGER.error("Exception while merging segments in Index '{}': mergeResponse {}",
							indexId, mergeResponse);
				}
			}
			// log the gross time taken
			grossEndTime = System.currentTimeMillis();

			// Elapsed time above the configured limit is logged as a warning. It is measured even
			// when indexId is null and nothing was merged.
			if (grossEndTime - grossStartTime > this.communicatorConfiguration.genericConfig.logProcessTimeOut)
			{

				LOGGER.warn(
						"PERFORMANCE: Execution Time greater than limit {} ms " + "in method:{},"
								+ "Total time taken:{}",
						this.communicatorConfiguration.genericConfig.logProcessTimeOut,
						"forceMergeIndex",
						(grossEndTime - grossStartTime));
			}
			else
			{
				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("PERFORMANCE: Execution Time in method:{}," + "Total time taken:{}",
							"forceMergeIndex", (grossEndTime - grossStartTime));
				}
			}
		}
		finally
		{
			// The connection is released on every path, including when the merge throws.
			if (null != connection)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

	}




	/**
	 *
	 * Checks if a repository exists.
	 *
	 * @param repositoryName
	 *            name of the repository to check.
	 * @return true/false depending on whether the repository exists.
	 */
	@Override
	public boolean isRepositoryExist(String repositoryName)
	{
		boolean result = Boolean.FALSE;
		ElasticConnection connection = null;

		try
		{
			connection = getConnection(StorageInformation.StorageType.META);

			List<RepositoryMetaData> repositories = connection.getClient().admin().cluster()
					.prepareGetRepositories().get().repositories();
			if (!repositories.isEmpty())
			{
				for (RepositoryMetaData repo : repositories)
				{
					// The loop stops at the first name that matches, so result stays true once it
					// is found.
					result = repositoryName.equals(repo.name()) ? Boolean.TRUE : Boolean.FALSE;
					if (result)
					{
						break;
					}
				}
			}
		}
		finally
		{
			if (connection != null)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

		return result;
	}

	/**
	 *
	 * Creates a file system repository.
	 *
	 * @param repositoryName
	 *            name of the repository to create.
	 * @return {@code true/false} depending on whether the repository creation operation initiates
	 *         successfully.
	 */
	@Override
	public boolean createRepository(String repositoryName, String path, boolean compress)
	{

		boolean result = Boolean.FALSE;
		ElasticConnection connection = null;

		try
		{
			connection = getConnection(StorageInformation.StorageType.META);
			// The existence check acquires and releases its own META connection, so two
			// connections are held at the same time here.
			if (!isRepositoryExist(repositoryName))
			{
				AcknowledgedResponse putRepositoryResponse;
				String locationKey = FsRepository.LOCATION_SETTING.getKey();
				String compressKey = FsRepository.COMPRESS_SETTING.getKey();
				Settings settings = Settings.builder().put(locationKey, path)
						.put(compressKey, compress).build();

				putRepositoryResponse = connection.getClient().admin().cluster()
						.preparePutRepository(repositoryName).setType("fs").setSettings(settings)
						.get();
				if (putRepositoryResponse.isAcknowledged())
				{
					result = Boolean.TRUE;
					LOGGER.info("{} Repository created.", repositoryName);
				}
			}
			else
			{
				// An existing repository counts as success, even when its path or compress
				// settings differ from the arguments.
				result = Boolean.TRUE;
				LOGGER.info("{} Repository already exist.", repositoryName);
			}
		}
		finally
		{
			if (connection != null)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

		return result;
	}

	/**
	 *
	 * Checks if a snapshot exists.
	 *
	 * @param repositoryName
	 *            name of the repository to check.
	 * @param snapshotName
	 *            name of the snapshot to check.
	 *
	 * @return true/false depending on whether the snapshot exists or not.
	 */
	@Override
	public boolean isSnapshotExist(String repositoryName, String snapshotName)
	{

		boolean result = Boolean.FALSE;
		ElasticConnection connection = null;

		try
		{
			connection = getConnection(StorageInformation.StorageType.META);

			GetSnapshotsResponse snapshotInfo = connection.getClient().admin().cluster()
					.prepareGetSnapshots(repositoryName).get();

			List<SnapshotInfo> snapshotInfoList = snapshotInfo.getSnapshots();
			if (!snapshotInfoList.isEmpty())
			{
				for (SnapshotInfo snapshot : snapshotInfoList)
				{
					// The loop stops at the first matching snapshot name.
					result = snapshotName.equals(snapshot.snapshotId().getName()) ? Boolean.TRUE
							: Boolean.FALSE;
					if (result)
					{
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			LOGGER.error("Exception while checking isSnapshotExist '{}' for '{}' repository: ",
					snapshotName, repositoryName, ex);
		}
		finally
		{
			if (connection != null)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

		return result;
	}


	/**
	 *
	 * Creates a snapshot.
	 *
	 * @param repositoryName
	 *            Name of the repository where the snapshot will be stored.
	 * @param snapshotName
	 *            name of the snapshot to be created.
	 * @param indexName
	 *            name of the index to be included in the snapshot.
	 * @return {@code true/false} depending on whether the snapshot creation operation initiates
	 *         successfully.
	 */
	@Override
	public boolean createSnapshot(String repositoryName, String snapshotName, String indexName)
	{
		boolean response = false;
		ElasticConnection connection = null;

		try
		{
			// If the snapshot already exists, the method returns false without throwing.
			if (isSnapshotExist(repositoryName, snapshotName))
			{
				LOGGER.error("{} snapshot already exists.", snapshotName);
			}
			else
			{
				connection = getConnection(StorageInformation.StorageType.META);
				// this is an async call

				connection.getClient().admin().cluster()
						.prepareCreateSnapshot(repositoryName, snapshotName)
						.setWaitForCompletion(Boolean.FALSE).setIndices(indexName).get();

				response = true;
			}
		}
		finally
		{
			if (null != connection)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}
		return response;
	}

	/**
	 *
	 * Deletes a snapshot.
	 *
	 * @param repositoryName
	 *            name of the repository from where snapshot will be deleted.
	 * @param snapshotName
	 *            name of the snapshot to be deleted.
	 * @return {@code true/false} depending on whether the snapshot deletion operation initiates
	 *         successfully
	 */
	@Override
	public boolean deleteSnapshot(String repositoryName, String snapshotName)
	{

		boolean response = false;
		long startTime = 0;
		long endTime = 0;
		ElasticConnection connection = null;

		try
		{
			// Because isSnapshotExist returns false on errors, a failed lookup also skips the
			// delete and returns false.
			if (isSnapshotExist(repositoryName, snapshotName))
			{
				// Returns startTime on the system clock in milliseconds.
				startTime = System.currentTimeMillis();
				connection = getConnection(StorageInformation.StorageType.META);

				connection.getClient().admin().cluster()
						.prepareDeleteSnapshot(repositoryName, snapshotName).execute().actionGet();

				endTime = System.currentTimeMillis();
				response = true;
				LOGGER.info("{} snapshot has been deleted in {} ms. ", snapshotName,
						endTime - startTime);
			}
			else
			{
				LOGGER.info("{} snapshot does not exist.", snapshotName);
			}
		}
		finally
		{
			if (null != connection)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

		return response;
	}

	/**
	 *
	 * Restores a snapshot.
	 *
	 * @param repositoryName
	 *            name of the repository from where snapshot will restored.
	 * @param snapshotName
	 *            name of the snapshot to be restored.
	 * @return {@code true/false} depending on whether the snapshot restoring operation initiates
	 *         successfully.
	 */
	@Override
	public boolean restoreSnapshot(String repositoryName, String snapshotName)
	{
		LOGGER.info("restore request for repository {}, snapshot {}.", repositoryName, snapshotName);
		boolean response = false;
		ElasticConnection connection = null;

		try
		{
			// The repository is checked first, which avoids the snapshot lookup when the
			// repository is absent.
			if (isRepositoryExist(repositoryName) && isSnapshotExist(repositoryName, snapshotName))
			{
				connection = getConnection(StorageInformation.StorageType.META);
				RestoreSnapshotRequest restoreSnapshotRequest = new RestoreSnapshotRequest(
						repositoryName, snapshotName);
				// The call waits only for the restore request to be accepted; shard recovery may
				// still be running when true is returned.
				connection.getClient().admin().cluster().restoreSnapshot(restoreSnapshotRequest)
						.actionGet();
				response = true;
			}
			else
			{
				LOGGER.info("{} snapshot not exist.", snapshotName);
			}

		}
		finally
		{
			if (null != connection)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

		return response;
	}

	/**
	 *
	 * Checks the snapshot status.
	 *
	 * @param repositoryName
	 *            name of the repository to check.
	 * @param snapshotName
	 *            name of the snapshot to check.
	 * @return the shard counts and completion state of the snapshot, or null if it is not found.
	 */
	@Override
	public SnapshotStatusInfo snapshotStatus(String repositoryName, String snapshotName)
	{

		SnapshotStatusInfo snapshotStatusInfo = null;
		ElasticConnection connection = null;

		try
		{

			connection = getConnection(StorageInformation.StorageType.META);
			SnapshotsStatusRequest snapshotStatusRequest = new SnapshotsStatusRequest();
			snapshotStatusRequest.repository(repositoryName);
			snapshotStatusRequest.snapshots(new String[] { snapshotName });

			SnapshotsStatusResponse snapshotStatusResponse = connection.getClient().admin()
					.cluster().snapshotsStatus(snapshotStatusRequest).actionGet();

			List<SnapshotStatus> snapshotStatus = snapshotStatusResponse.getSnapshots();
			if (!snapshotStatus.isEmpty())
			{
				for (SnapshotStatus status : snapshotStatus)
				{
					// Only the entry whose name matches is used. If none matches, the result is
					// null, the same as when the list is empty.
					if (snapshotName.equals(status.getSnapshot().getSnapshotId().getName()))
					{

						SnapshotShardsStats snapshotStats = status.getShardsStats();
						snapshotStatusInfo = new SnapshotStatusInfo();
						snapshotStatusInfo.setTotalShards(snapshotStats.getTotalShards());
						snapshotStatusInfo.setDoneShards(snapshotStats.getDoneShards());
						snapshotStatusInfo.setCompleted(status.getState().completed());

						break;
					}
				}
			}
			else
			{
				LOGGER.info("{} snapshot not exist.", snapshotName);
			}

		}
		finally
		{
			if (connection != null)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

		return snapshotStatusInfo;
	}


	/**
	 * Returns the health of every index reported by a default cluster health request. The status
	 * name is converted through HealthStatus.getEnum.
	 */
	@Override
	public List<IndexStatusInfo> getAllIndicesStatus()
	{
		ElasticConnection connection = null;
		List<IndexStatusInfo> statusInfoList = null;

		try
		{
			connection = getConnection(StorageInformation.StorageType.META);

			ClusterHealthRequest request = new ClusterHealthRequest();
			ClusterHealthResponse response = connection.getClient().admin().cluster()
					.health(request).actionGet();

			Map<String, ClusterIndexHealth> indices = response.getIndices();
			statusInfoList = new ArrayList<>(indices.size());

			for (Map.Entry<String, ClusterIndexHealth> indice : indices.entrySet())
			{

				ClusterIndexHealth indexHealthInfo = indice.getValue();

				IndexStatusInfo info = new IndexStatusInfo();
				info.setIndex(indexHealthInfo.getIndex());
				info.setNumberOfShards(indexHealthInfo.getNumberOfShards());
				info.setActiveShards(indexHealthInfo.getActiveShards());
				info.setNumberOfReplicas(indexHealthInfo.getNumberOfReplicas());
				info.setHealthStatus(IndexStatusInfo.HealthStatus.getEnum(
						indexHealthInfo.getStatus().name()));

				statusInfoList.add(info);
			}
		}
		finally
		{
			if (null != connection)
			{
				releaseConnection(connection, StorageInformation.StorageType.META);
			}
		}

		// The result is null only if the health call throws, because the exception then propagates
		// after the connection is released.
		return statusInfoList;
	}

}
