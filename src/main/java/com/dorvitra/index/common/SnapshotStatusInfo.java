/*
 * Progress of a snapshot as the number of shards done out of the total, plus a completion flag.
 */
package com.dorvitra.index.common;

public class SnapshotStatusInfo {
	private int totalShards;
	private int doneShards;
	/**
	 * Set separately from the shard counts.
	 */
	private boolean isCompleted;

	public int getTotalShards() {
		return totalShards;
	}

	public void setTotalShards(int totalShards) {
		this.totalShards = totalShards;
	}

	public int getDoneShards() {
		return doneShards;
	}

	public void setDoneShards(int doneShards) {
		this.doneShards = doneShards;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}
}
