/*
 * Key-based store contract offering erase by file, remove by key and int reads.
 */
package com.wh2007.include.store;

public interface StringStore extends Persistable {
	
	public void erase(String file);
	
	public void remove(String key);
	
	public int getInt(String key);
	
}
