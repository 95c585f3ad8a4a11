package com.wh2007.common.error;

/**
 * Declares nothing itself; it only extends BaseStatusCodes, and through it MvpContract.
 */
public interface StatusCodes extends BaseStatusCodes {

}
