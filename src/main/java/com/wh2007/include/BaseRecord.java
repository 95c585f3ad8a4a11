/*
 * Empty public base class with no fields or methods of its own.
 */
package com.wh2007.include;

public class BaseRecord {

}
