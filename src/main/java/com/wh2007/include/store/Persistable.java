/*
 * Empty marker interface extended by both store interfaces in this package.
 */
package com.wh2007.include.store;

public interface Persistable {

}
