package com.wh2007.common.error;

import com.wh2007.include.ErrorCodes;

/**
 * Adds no members; implementers get ErrorCodes through it.
 */
public interface ErrorMessageProvider extends ErrorCodes {

}
