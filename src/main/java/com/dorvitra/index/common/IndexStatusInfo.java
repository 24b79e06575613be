package com.dorvitra.index.common;

/**
 * Shard counts and health of one index, as reported by the cluster health call.
 */
public class IndexStatusInfo {

	/**
	 * Health of an index, named as Elasticsearch names it.
	 */
	public enum HealthStatus {
		GREEN, YELLOW, RED;

		/**
		 * Case-insensitive: "green" maps to GREEN. A null or unknown name throws
		 * IllegalArgumentException.
		 */
		public static HealthStatus getEnum(String name) {
			if (name == null) {
				throw new IllegalArgumentException("Invalid HealthStatus enum given name : " + name);
			}
			return HealthStatus.valueOf(name.toUpperCase());
		}
	}

	private String index;
	private int numberOfShards;
	private int activeShards;
	private int numberOfReplicas;
	private HealthStatus healthStatus;

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public int getNumberOfShards() {
		return numberOfShards;
	}

	public void setNumberOfShards(int numberOfShards) {
		this.numberOfShards = numberOfShards;
	}

	public int getActiveShards() {
		return activeShards;
	}

	public void setActiveShards(int activeShards) {
		this.activeShards = activeShards;
	}

	public int getNumberOfReplicas() {
		return numberOfReplicas;
	}

	public void setNumberOfReplicas(int numberOfReplicas) {
		this.numberOfReplicas = numberOfReplicas;
	}

	public HealthStatus getHealthStatus() {
		return healthStatus;
	}

	public void setHealthStatus(HealthStatus healthStatus) {
		this.healthStatus = healthStatus;
	}
}
