/*
 * Holds one Elasticsearch TransportClient with two thread-safe counters: how many callers
 * currently use it and how many times it has been used.
 */
package com.dorvitra.index.provider.es;

import java.util.concurrent.atomic.AtomicInteger;

import org.elasticsearch.client.transport.TransportClient;

public class ElasticConnection {
	
	//Elastic search Client
	private TransportClient client = null;
	
	//Track the currently used Clients
	private AtomicInteger currentlyUsedClients = new AtomicInteger(0);
	
	/**
	 * Unlike currentlyUsedClients, this only grows until resetUsedCount, so it counts uses rather
	 * than current holders.
	 */
	private AtomicInteger noOfTimesUsed = new AtomicInteger(0);

	/**
	 * @return the client
	 */
	public TransportClient getClient() {
		return client;
	}

	/**
	 * @param client the client to set
	 */
	public void setClient(TransportClient client) {
		this.client = client;
	}
	
	public int getCurrentlyUsedClients() {
		return currentlyUsedClients.get();
	}
	
	public void resetClients() {
		currentlyUsedClients.set(0);
	}

	public void incrementClient() {
		this.currentlyUsedClients.incrementAndGet();
	}

	public void decrementClient() {
		// Pair each call with an earlier incrementClient, because the count has no lower bound and
		// can go negative.
		this.currentlyUsedClients.decrementAndGet();
	}
	public void incrementUsedCount(){
		noOfTimesUsed.incrementAndGet();
	}
	public void resetUsedCount(){
		noOfTimesUsed.set(0);
	}
	public int getNoOfTimesUsed(){
		return noOfTimesUsed.get();
	}

}
