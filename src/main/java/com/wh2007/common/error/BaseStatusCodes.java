package com.wh2007.common.error;

import com.wh2007.mvp.contract.MvpContract;

/**
 * Declares nothing of its own; it only extends MvpContract.
 */
public interface BaseStatusCodes extends MvpContract {

}
