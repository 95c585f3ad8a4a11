/*
 * Describes one meeting room: its ID, name, type, lock state, passwords, attendee and speaker
 * limits, begin and end times, and a set of privilege and quality codes. Almost all fields are
 * filled once by the RoomAttr constructor, which copies each value only when its flag bit is not
 * reported unset and otherwise keeps the field initializer. Their setters are private, so after
 * construction only the sort order and last join time can be changed from outside. Times are
 * stored as received and multiplied by 1000 on read.
 */
package app.config;

import com.wh2007.include.config.RoomAttr;
import java.io.Serializable;

/**
 * 功能：房间信息
 */
public class RoomInfo implements Serializable {
    /**
     * Public, static and non-final, so one value is shared across all instances and any code can
     * reassign it.
     */
    public static long MAX_END_DATA = 4102415998000L;   // 2099-12-31
    /**
     * Starts at -1 and stays there when the RoomAttr does not supply bit 1, so callers can tell an
     * ID that was never set from a zero ID.
     */
    private int m_RoomID = -1;              // 会议ID / 房间ID
    private int m_BizID = 0;                // 业务ID
    private String m_URoomName = "";        // 会议主题名
    private int m_RoomType = 0;             // 会议类型
    private int m_RoomIsLocked = 0;         // 会议是否锁定
    private String m_RoomPwd = "";          // 进入会议密码
    private String m_RoomAdminPwd = "";     // 主持人进入主席密码
    private int m_RoomMaxAttenders = 0;     // 最大成员数
    private int m_RoomMaxSpeakers = 0;      // 最大讲话人数
    private long m_RoomBeginTime = 0;       // UTC时间(秒)
    private long m_RoomEndTime = 0;         // UTC时间(秒)
    private int m_LoginAuthCode = 0;        // 登录授权码
    private int m_VideoPrivilege = 0;       // 视频权限
    private int m_TextPrivilege = 0;        // 文字权限
    private int m_RecPrivilege = 0;         // 录音权限
    private int m_WbdPrivilege = 0;         // 白板权限
    private int m_ScrPrivilege = 0;         // 共享权限
    private int m_MediaPrivilege = 0;       // 媒体权限
    private int m_SyncPrivilege = 0;        // 同步权限
    private int m_VideoQuality = 0;         // 视频质量
    private int m_AllowedDefaultAttender = 0;       // 允许默认参会者
    /**
     * mTvSort and mLastJoinTime have no initializer and the RoomAttr constructor never sets them;
     * they start at 0 and null and change only through their public setters.
     */
    private int mTvSort;                    // 房间排序
    private String mLastJoinTime;           // 最后加入时间

    /**
     * Leaves every field at its initializer, giving a room with ID -1, empty name and passwords,
     * zero codes and zero times.
     */
    public RoomInfo() {
    }

    private void setRoomAdminPwd(String m_RoomAdminPwd) {
        this.m_RoomAdminPwd = m_RoomAdminPwd;
    }

    private void setBizID(int m_BizID) {
        this.m_BizID = m_BizID;
    }

    private void setURoomName(String m_URoomName) {
        this.m_URoomName = m_URoomName;
    }

    private void setMediaPrivilege(int m_MediaPrivilege) {
        this.m_MediaPrivilege = m_MediaPrivilege;
    }

    private void setRecPrivilege(int m_RecPrivilege) {
        this.m_RecPrivilege = m_RecPrivilege;
    }

    private void setRoomID(int m_RoomID) {
        this.m_RoomID = m_RoomID;
    }

    private void setRoomIsLocked(int m_RoomIsLocked) {
        this.m_RoomIsLocked = m_RoomIsLocked;
    }

    private void setRoomMaxAttenders(int m_RoomMaxAttenders) {
        this.m_RoomMaxAttenders = m_RoomMaxAttenders;
    }

    private void setRoomMaxSpeakers(int m_RoomMaxSpeakers) {
        this.m_RoomMaxSpeakers = m_RoomMaxSpeakers;
    }

    private void setRoomType(int m_RoomType) {
        this.m_RoomType = m_RoomType;
    }

    private void setScrPrivilege(int m_ScrPrivilege) {
        this.m_ScrPrivilege = m_ScrPrivilege;
    }

    private void setSyncPrivilege(int m_SyncPrivilege) {
        this.m_SyncPrivilege = m_SyncPrivilege;
    }

    private void setTextPrivilege(int m_TextPrivilege) {
        this.m_TextPrivilege = m_TextPrivilege;
    }

    private void setVideoPrivilege(int m_VideoPrivilege) {
        this.m_VideoPrivilege = m_VideoPrivilege;
    }

    private void setVideoQuality(int m_VideoQuality) {
        this.m_VideoQuality = m_VideoQuality;
    }

    private void setWbdPrivilege(int m_WbdPrivilege) {
        this.m_WbdPrivilege = m_WbdPrivilege;
    }

    public int getAllowedDefaultAttender() {
        return m_AllowedDefaultAttender;
    }

    public int getBizID() {
        return m_BizID;
    }

    public String getLastJoinTime() {
        return mLastJoinTime;
    }

    public int getLoginAuthCode() {
        return m_LoginAuthCode;
    }

    public int getMediaPrivilege() {
        return m_MediaPrivilege;
    }

    public int getRecPrivilege() {
        return m_RecPrivilege;
    }

    /**
     * 房间管理员密码
     * @return 房间管理员密码
     */
    public String getRoomAdminPwd() {
        return m_RoomAdminPwd;
    }

    public long getRoomBeginTime() {
        // Multiplies the stored value by 1000 in long arithmetic, so a stored 1700000000 is
        // returned as 1700000000000; because the field is a long, the product stays in range for
        // any stored value below about 9.2e15.
        return m_RoomBeginTime * 1000;
    }

    public long getRoomEndTime() {
        // Scales the end time the same way as getRoomBeginTime, so a room with no end time set
        // returns 0.
        return m_RoomEndTime * 1000;
    }

    public int getRoomID() {
        return m_RoomID;
    }

    public int getRoomIsLocked() {
        return m_RoomIsLocked;
    }

    public int getRoomMaxAttenders() {
        return m_RoomMaxAttenders;
    }

    public int getRoomMaxSpeakers() {
        return m_RoomMaxSpeakers;
    }

    /**
     * 获取房间密码
     * @return 房间密码
     */
    public String getRoomPwd() {
        return m_RoomPwd;
    }

    public int getRoomType() {
        return m_RoomType;
    }

    public int getScrPrivilege() {
        return m_ScrPrivilege;
    }

    public int getSyncPrivilege() {
        return m_SyncPrivilege;
    }

    public int getTextPrivilege() {
        return m_TextPrivilege;
    }

    public int getTvSort() {
        return mTvSort;
    }

    /**
     * 获取会议名
     * @return 会议名
     */
    public String getURoomName() {
        return m_URoomName;
    }

    public int getVideoPrivilege() {
        return m_VideoPrivilege;
    }

    public int getVideoQuality() {
        return m_VideoQuality;
    }

    public int getWbdPrivilege() {
        return m_WbdPrivilege;
    }

    /**
     * Stored as given with no format check; null is accepted.
     */
    public void setLastJoinTime(String lastJoinTime) {
        mLastJoinTime = lastJoinTime;
    }

    public void setTvSort(int tvSort) {
        mTvSort = tvSort;
    }

    private void setRoomBeginTime(long m_RoomBeginTime) {
        this.m_RoomBeginTime = m_RoomBeginTime;
    }

    /**
     * 设置房间密码
     * @param m_RoomPwd 房间密码
     */
    private void setRoomPwd(String m_RoomPwd) {
        this.m_RoomPwd = m_RoomPwd;
    }

    private void setLoginAuthCode(int m_LoginAuthCode) {
        this.m_LoginAuthCode = m_LoginAuthCode;
    }

    private void setAllowedDefaultAttender(int m_AllowedDefaultAttender) {
        this.m_AllowedDefaultAttender = m_AllowedDefaultAttender;
    }

    private void setRoomEndTime(long m_RoomEndTime) {
        this.m_RoomEndTime = m_RoomEndTime;
    }

    /**
     * There are 21 flags, each a separate power of two from 1 to 1048576, and each guards one
     * field. A RoomAttr with only bits 1 and 4 set yields a room whose ID and name are copied
     * while every other field keeps its initializer, such as 0 or an empty string.
     */
    public RoomInfo(RoomAttr roomAttr) {
        if (!roomAttr.isFieldUnset(1L)) {
            setRoomID(roomAttr.getRoomId());
        }
        if (!roomAttr.isFieldUnset(2L)) {
            setBizID(roomAttr.getRoomType());
        }
        if (!roomAttr.isFieldUnset(4L)) {
            setURoomName(roomAttr.getRoomName());
        }
        if (!roomAttr.isFieldUnset(8L)) {
            setRoomType(roomAttr.getMaxUsers());
        }
        if (!roomAttr.isFieldUnset(16L)) {
            setRoomIsLocked(roomAttr.getLevel());
        }
        if (!roomAttr.isFieldUnset(32L)) {
            // Strings are copied by reference; if the RoomAttr returns null here or for the
            // description, the empty-string default is replaced by null and getRoomPwd or
            // getRoomAdminPwd returns null.
            setRoomPwd(roomAttr.getPassword());
        }
        if (!roomAttr.isFieldUnset(64L)) {
            setRoomAdminPwd(roomAttr.getDescription());
        }
        if (!roomAttr.isFieldUnset(128L)) {
            setRoomMaxAttenders(roomAttr.getOwnerId());
        }
        if (!roomAttr.isFieldUnset(256L)) {
            setRoomMaxSpeakers(roomAttr.getCategory());
        }
        if (!roomAttr.isFieldUnset(512L)) {
            // The create-time value goes into the begin time unchanged; getRoomBeginTime
            // multiplies it by 1000 on every read.
            setRoomBeginTime(roomAttr.getCreateTime());
        }
        if (!roomAttr.isFieldUnset(1024L)) {
            setRoomEndTime(roomAttr.getUpdateTime());
        }
        if (!roomAttr.isFieldUnset(2048L)) {
            setLoginAuthCode(roomAttr.getSeatCount());
        }
        if (!roomAttr.isFieldUnset(4096L)) {
            setVideoPrivilege(roomAttr.getMinLevel());
        }
        if (!roomAttr.isFieldUnset(8192L)) {
            setTextPrivilege(roomAttr.getVisibility());
        }
        if (!roomAttr.isFieldUnset(16384L)) {
            setRecPrivilege(roomAttr.getMaxGuests());
        }
        if (!roomAttr.isFieldUnset(32768L)) {
            setWbdPrivilege(roomAttr.getLockState());
        }
        if (!roomAttr.isFieldUnset(65536L)) {
            setScrPrivilege(roomAttr.getMicMode());
        }
        if (!roomAttr.isFieldUnset(131072L)) {
            setMediaPrivilege(roomAttr.getChatMode());
        }
        if (!roomAttr.isFieldUnset(262144L)) {
            setSyncPrivilege(roomAttr.getRank());
        }
        if (!roomAttr.isFieldUnset(524288L)) {
            setVideoQuality(roomAttr.getScore());
        }
        if (!roomAttr.isFieldUnset(1048576L)) {
            setAllowedDefaultAttender(roomAttr.getFlags());
        }
    }

}
