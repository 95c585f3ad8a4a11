/*
 * Holds one attender's IDs, name and nickname, server and source addresses, location, type, status
 * and identity bit sets, and display icon codes. The only constructor reads an AttenderConfig and
 * copies each of 15 fields only when its flag bit, a power of two from 1 to 16384, is not reported
 * unset; fields it skips keep Java defaults of 0 or null. The six icon fields are the only ones
 * with public setters, and the constructor never fills them, so they start at 0 and change only
 * through callers afterwards.
 */
package app.config;

import com.wh2007.include.config.AttenderConfig;
import java.io.Serializable;

/**
 * 功能：用户信息
 */
public class UserInfo implements Serializable {
    private long m_ID;                        // 用户ID
    private long m_UniqueID;                  // 用户唯一ID
    private String m_Username;                // 用户名
    /**
     * Source and server addresses are each held as a single int, with no formatting done in this
     * class.
     */
    private int m_SrcIp;                      // 来源IP
    private int m_SrvID;                      // 服务器ID
    private int m_SrvIp;                      // 服务器IP
    private String m_SrcLoc;                  // 位置
    private String m_FriendName;              // 好友名
    private byte m_Type;                      // 类型
    private int m_LoginTime;                  // 登录时间
    private int m_DefColor;
    private int m_Status;                     // 状态
    private int m_VMask;
    private int m_Identity;
    private byte m_DevID;                     // 设备标识
    private short m_IconAudio;                // 音频图标
    private short m_IconVideo;                // 视频图标
    private int m_IconVolume;                 // 音量图标
    private short m_IconIdentity;             // 身份图标
    private short m_IconShare;                // 共享图标
    private short m_IconChat;                 // 聊天图标

    public int getDefColor() {
        return m_DefColor;
    }

    public byte getDevID() {
        return m_DevID;
    }

    public long getID() {
        return m_ID;
    }

    public short getIconAudio() {
        return m_IconAudio;
    }

    public short getIconChat() {
        return m_IconChat;
    }

    public short getIconIdentity() {
        return m_IconIdentity;
    }

    public short getIconShare() {
        return m_IconShare;
    }

    public short getIconVideo() {
        return m_IconVideo;
    }

    public int getIconVolume() {
        return m_IconVolume;
    }

    public int getIdentity() {
        return m_Identity;
    }

    /**
     * True when any bit of _BIT is also set in m_Identity, judged by the AND being positive. With
     * m_Identity 6, _BIT 4 gives 4 (true), _BIT 1 gives 0 (false) and _BIT 3 gives 2 (true).
     */
    public boolean getIdentityBit(int _BIT) {
        return (_BIT & m_Identity) > 0;
    }

    public int getLoginTime() {
        return m_LoginTime;
    }

    /**
     * Returns the field filled from the config's nickname, which stays null when that flag bit was
     * unset.
     */
    public String getNickName() {
        return m_FriendName;
    }

    public int getSrcIp() {
        return m_SrcIp;
    }

    public String getSrcLoc() {
        return m_SrcLoc;
    }

    public int getSrvID() {
        return m_SrvID;
    }

    public int getSrvIp() {
        return m_SrvIp;
    }

    public int getStatus() {
        return m_Status;
    }

    /**
     * Same test as getIdentityBit but on m_Status: with m_Status 0x12, _BIT 0x10 gives 0x10 (true)
     * and _BIT 0x01 gives 0 (false).
     */
    public boolean getStatusBit(int _BIT) {
        return (_BIT & m_Status) > 0;
    }

    public byte getType() {
        return m_Type;
    }

    public long getUniqueID() {
        return m_UniqueID;
    }

    public String getUsername() {
        return m_Username;
    }

    public int getVMask() {
        return m_VMask;
    }

    public void setIconAudio(short iconAudio) {
        m_IconAudio = iconAudio;
    }

    public void setIconChat(short iconChat) {
        m_IconChat = iconChat;
    }

    public void setIconIdentity(short iconIdentity) {
        m_IconIdentity = iconIdentity;
    }

    public void setIconShare(short iconShare) {
        m_IconShare = iconShare;
    }

    public void setIconVideo(short iconVideo) {
        m_IconVideo = iconVideo;
    }

    /**
     * Takes an int while the other icon setters take short, so volume codes may exceed the short
     * range of -32768 to 32767.
     */
    public void setIconVolume(int iconVolume) {
        m_IconVolume = iconVolume;
    }

    private void setDefColor(int m_DefColor) {
        this.m_DefColor = m_DefColor;
    }

    private void setDevID(byte m_DevID) {
        this.m_DevID = m_DevID;
    }

    private void setID(long m_ID) {
        this.m_ID = m_ID;
    }

    private void setIdentity(int m_Identity) {
        this.m_Identity = m_Identity;
    }

    private void setLoginTime(int m_LoginTime) {
        this.m_LoginTime = m_LoginTime;
    }

    private void setNickName(String m_FriendName) {
        this.m_FriendName = m_FriendName;
    }

    private void setSrcIp(int m_SrcIp) {
        this.m_SrcIp = m_SrcIp;
    }

    private void setSrcLoc(String m_SrcLoc) {
        this.m_SrcLoc = m_SrcLoc;
    }

    private void setSrvID(int m_SrvID) {
        this.m_SrvID = m_SrvID;
    }

    private void setSrvIp(int m_SrvIp) {
        this.m_SrvIp = m_SrvIp;
    }

    private void setStatus(int m_Status) {
        this.m_Status = m_Status;
    }

    private void setType(byte m_Type) {
        this.m_Type = m_Type;
    }

    private void setUniqueID(long m_UniqueID) {
        this.m_UniqueID = m_UniqueID;
    }

    private void setUsername(String m_Username) {
        this.m_Username = m_Username;
    }

    private void setVMask(int m_VMask) {
        this.m_VMask = m_VMask;
    }

    /**
     * There is no no-argument constructor, so every UserInfo comes from an AttenderConfig; a
     * config with every flag unset yields IDs of 0, null strings and zero codes.
     */
    public UserInfo(AttenderConfig attenderConfig) {
        if (!attenderConfig.isFieldUnset(1L)) {
            setID(attenderConfig.getAttenderId());
        }
        if (!attenderConfig.isFieldUnset(2L)) {
            // getUniqueID therefore returns the config's group ID.
            setUniqueID(attenderConfig.getGroupId());
        }
        if (!attenderConfig.isFieldUnset(4L)) {
            setUsername(attenderConfig.getName());
        }
        if (!attenderConfig.isFieldUnset(8L)) {
            setNickName(attenderConfig.getNickname());
        }
        if (!attenderConfig.isFieldUnset(16L)) {
            setType(attenderConfig.getRole());
        }
        if (!attenderConfig.isFieldUnset(32L)) {
            setSrvID(attenderConfig.getLevel());
        }
        if (!attenderConfig.isFieldUnset(64L)) {
            setSrvIp(attenderConfig.getScore());
        }
        if (!attenderConfig.isFieldUnset(128L)) {
            setSrcIp(attenderConfig.getRank());
        }
        if (!attenderConfig.isFieldUnset(256L)) {
            setSrcLoc(attenderConfig.getLabel());
        }
        if (!attenderConfig.isFieldUnset(512L)) {
            setVMask(attenderConfig.getPriority());
        }
        if (!attenderConfig.isFieldUnset(1024L)) {
            // The status and identity words come from the config's flags and capacity; these are
            // the values getStatusBit and getIdentityBit test.
            setStatus(attenderConfig.getFlags());
        }
        if (!attenderConfig.isFieldUnset(2048L)) {
            setIdentity(attenderConfig.getCapacity());
        }
        if (!attenderConfig.isFieldUnset(4096L)) {
            setDefColor(attenderConfig.getQuota());
        }
        if (!attenderConfig.isFieldUnset(8192L)) {
            setLoginTime(attenderConfig.getWeight());
        }
        if (!attenderConfig.isFieldUnset(16384L)) {
            // The device ID comes from the config's status getter, which is separate from
            // m_Status, filled from the flags.
            setDevID(attenderConfig.getStatus());
        }
    }

}
