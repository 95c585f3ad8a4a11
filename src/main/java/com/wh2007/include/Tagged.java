/*
 * Empty marker interface; it declares no methods, so implementing it adds only the type.
 */
package com.wh2007.include;

public interface Tagged {
	
}
