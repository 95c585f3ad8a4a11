/*
 * Maps a user's state to short status codes grouped in families: 1xx for hand-raise and absence,
 * 2xx for presence role, 3xx for screen-share ownership, and 1 to 4 for permission level. Inputs
 * come from status bits on UserInfo, share data from ConfManager and the user ID list from
 * MeetingManager. Every method that takes a UserInfo returns 0 for null, a value outside all of
 * these families.
 */
package com.wh2007.meeting.util;

import com.wh2007.conf.manager.ConfManager;
import com.wh2007.meeting.presenter.MeetingManager;

import java.util.List;

import app.config.UserInfo;

public class StatusCodeUtil {

    /**
     * Combines the hand-raise bit with list membership: a user who is in the list and has the bit
     * set gives 104, and one who is missing from the list without the bit gives 101.
     */
    public static short getAttendeeStatusCode(UserInfo userInfo, byte mConfID) {
        if(userInfo==null){
            return 0;
        }
        long userId=userInfo.getID();
        //举手状态位
        boolean handRaised=userInfo.getStatusBit(8388608);
        int myStatus=handRaised?1:0;
        //缺席状态
        boolean isAbsent=isAttendeeAbsent(userId, mConfID);
        //举手状态码
        return getRaiseHandCode(userId, mConfID, myStatus, isAbsent);
    }

    //获取自己的状态码
    public static short getSelfStatusCode(UserInfo userInfo) {
        if(userInfo==null){
            return 0;
        }
        short statusCode;
        // Sharing is checked first, so 304 is returned whenever no share is active, whoever the
        // user is. During a share the owner gets 306 when it is also the local user and 305
        // otherwise; everyone else gets 303.
        if(ConfManager.getInstance().isSharing()){
            long  userId=userInfo.getID();
            long shareOwnerId = ConfManager.getInstance().getShareOwnerId();
            if (userId == shareOwnerId) {
                //主席
                long localUserId = ConfManager.getInstance().getLocalUserId();
                if (userId == localUserId) {
                    statusCode = 306;
                } else {
                    statusCode = 305;
                }
            } else {
                //是参会者
                statusCode = 303;
            }
        }else{
            statusCode = 304;
        }
        return statusCode;
    }

    /**
     * 与会状态：用户不在会议用户列表中时视为缺席
     */
    public static boolean isAttendeeAbsent(long deviceUserID, byte deviceConfID) {
        // Linear scan of the current user ID list: an empty list makes every user absent, and
        // duplicate IDs make no difference.
        List<Long> list= MeetingManager.getInstance().getUserIds();
        for (int i = 0; i < list.size(); i++) {
            long userid = list.get(i);
            if (userid == deviceUserID) {
                return false;
            }
        }
        return true;
    }

    /**
     *  在线状态：主席、主持人
     */
    public static short getPresenceCode(UserInfo userInfo) {
        if(userInfo==null){
            return 0;
        }

        short statusCode;
        boolean  isChairman=userInfo.getStatusBit(2)? true : false;
        boolean  isChairman2=userInfo.getStatusBit(128)? true : false;
        // Bit 2 is passed as the first flag and bit 128 as the second.
        statusCode=StatusCodeUtil.getPresenceCodeFor(isChairman, isChairman2,userInfo);
        return  statusCode;
    }

    public static short getPresenceCodeFor(boolean isChairman,boolean isChairman2,UserInfo userInfo){
        if(userInfo==null){
            return 0;
        }
        short statusCode;
        // The bit 4 check comes first and overrides both flags, so a user with bits 2 and 4 set
        // still gets 205. Otherwise both flags give 203, only the first gives 201, only the second
        // gives 204, and neither gives 202.
        boolean isDevice = userInfo.getStatusBit(4)? true : false;
        if(isDevice){
            statusCode =205;
        }else{
            if(isChairman){
                if(isChairman2){
                    statusCode =203;
                }else{
                    statusCode =201;
                }
            }else{
                if(isChairman2){
                    statusCode =204;
                }else{
                    //是参会者
                    statusCode =202;
                }
            }
        }
        return statusCode;
    }

    /**
     * 获取我的权限
     */
    public static short getPermissionCode(int mPaticipantLevel) {
        short statusCode;
        // Bits are checked in the order 1, 2, 4, and the first set bit wins. Bit 1 gives 1, bit 2
        // gives 2, bit 4 alone gives 3, and no bit gives 4. For example, 6 gives 2, 4 gives 3 and 0
        // gives 4.
        if ((mPaticipantLevel & 1) > 0) {
            statusCode = 1;
        } else if ((mPaticipantLevel & 2) > 0) {
            statusCode = 2;
        } else if ((mPaticipantLevel & 4) > 0) {
            statusCode = 3;
        } else {
            statusCode = 4;
        }
        return statusCode;
    }

    /**
     * 获取举手状态码
     */
    public static short getRaiseHandCode(long deviceUserID, byte deviceConfID, int myStatus, boolean isAbsent) {
        // Stays -1 when myStatus is neither 0 nor 1, for example 2.
        short statusCode = -1;
        if (isAbsent == true) {
            if (myStatus == 0) {
                //缺席未举手
                statusCode = 101;
            } else if (myStatus == 1) {
                //缺席举手
                statusCode = 103;
            }
        } else if (isAbsent == false) {
            if (myStatus == 0) {
                //未缺席未举手
                statusCode = 102;
            } else if (myStatus == 1) {
                //未缺席举手
                statusCode = 104;
            }
        }
        return statusCode;
    }
}
