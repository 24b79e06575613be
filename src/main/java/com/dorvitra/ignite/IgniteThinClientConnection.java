/*
 * Wraps one IgniteClient together with two counters, one for current users and one for total uses.
 * Each counter is an AtomicInteger, so every increment, decrement or reset is atomic without a
 * lock.
 */
package com.dorvitra.ignite;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ignite.client.IgniteClient;

public class IgniteThinClientConnection {
	
	/**
	 * Null until setClient is called; getClient returns it directly.
	 */
	private IgniteClient client = null;

	private AtomicInteger currentlyUsedClients = new AtomicInteger(0);

	private AtomicInteger noOfTimesUsed = new AtomicInteger(0);
	
	public IgniteClient getClient() {
		return client;
	}

	public void setClient(IgniteClient client) {
		this.client = client;
	}
	
	public int getCurrentlyUsedClients() {
		return this.currentlyUsedClients.get();
	}

	public void resetClients() {
		currentlyUsedClients.set(0);
	}
	
	public void incrementClient() {
		currentlyUsedClients.incrementAndGet();
	}
	
	public void decrementClient() {
		currentlyUsedClients.decrementAndGet();
	}
	
	public void incrementUsedCount() {
		noOfTimesUsed.incrementAndGet();
	}

	public void resetUsedCount() {
		noOfTimesUsed.set(0);
	}
	public int getNoOfTimesUsed() {
		return this.noOfTimesUsed.get();
	}
}
