/*
 * Checked exception for a storage version conflict; its toString gives just the message, without
 * the class name, and null when no message was set.
 */
package com.dorvitra.index.common;

public class StorageVersionConflictEngineException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public StorageVersionConflictEngineException(){
		super();
	}
	
    public StorageVersionConflictEngineException(String mesg){
    	super(mesg);
    }
    
    public StorageVersionConflictEngineException(Throwable t) {
        super(t);
    }
    
    
    @Override
    public String toString(){
      return super.getMessage(); 
    }
}
