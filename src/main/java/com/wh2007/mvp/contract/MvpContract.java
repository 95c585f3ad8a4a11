/*
 * Declares an empty interface with no members or constants.
 */
package com.wh2007.mvp.contract;

public interface MvpContract {

}
