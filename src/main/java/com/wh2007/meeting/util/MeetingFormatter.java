/*
 * Turns numeric meeting values into display strings: durations and clock times from second counts,
 * and camera, privilege, audio route and role names from int codes. Every method except
 * formatClock reads its labels from string resources through WHApp.getInstance(), so the wording
 * comes from the app's resources rather than from this class. formatClock builds its text from
 * digits and colons alone. The methods share no state, and each call is independent.
 */
package com.wh2007.meeting.util;

import com.wh2007.cloudworld.R;
import com.wh2007.meeting.app.WHApp;

public class MeetingFormatter {
    /**
     * 转换会议时长格式
     * @param duration 会议的时长
     */
    public static String formatDuration(long duration){
        // The input is read as seconds: 125 gives min 2 and sec 5, and the output is "2" plus the
        // minute label followed by "5" plus the second label.
        StringBuffer sbMediaStatusStart = new StringBuffer();
        //时间中的分钟
        int min = (int) (duration / 60);
        //时间中的秒
        int sec = (int) (duration % 60);
        // Minutes appear only when nonzero, so 45 yields just the seconds part.
        if (min > 0) {
            sbMediaStatusStart.append(min + WHApp.getInstance().getString(R.string.pt_more_minute));
        }
        // Zero seconds are normally dropped (120 gives only the minute part), but a total of 0
        // still prints 0 with the second label. A negative input such as -5 gives min 0 and sec
        // -5, which matches no branch, so the result is empty.
        if (min == 0 && sec == 0) {
            sbMediaStatusStart.append(sec + WHApp.getInstance().getString(R.string.pt_more_second));
        } else if (sec > 0) {
            sbMediaStatusStart.append(sec + WHApp.getInstance().getString(R.string.pt_more_second));
        }
        return sbMediaStatusStart.toString();
    }

    /**
     * 获取摄像头模式 名
     *
     * @param streamType 摄像头模式类型
     */
    public static String getCameraModeName(int streamType){
        // Codes 0 to 4 each map to a camera label; any other code falls back to the front camera
        // label, the same text as code 0.
        switch (streamType) {
            case 1:
                return WHApp.getInstance().getString(R.string.pt_more_camera_after);
            case 0:
                return WHApp.getInstance().getString(R.string.pt_more_camera_front);
            case 2:
                return WHApp.getInstance().getString(R.string.pt_more_camera_special);
            case 3:
                return WHApp.getInstance().getString(R.string.pt_more_camera_usb);
            case 4:
                return WHApp.getInstance().getString(R.string.pt_more_camera_net);
        }
        return WHApp.getInstance().getString(R.string.pt_more_camera_front);
    }

    /**
     * 根据权限类型获取权限名
     *
     * @param levelType 权限类型
     */
    public static String getPrivilegeName(int levelType){
        // Starts empty, so a level outside 0 to 4 returns the empty string instead of a label.
        String privilegeName = "";
        switch (levelType) {
            //系统管理员
            case 0:
                privilegeName = WHApp.getInstance().getString(R.string.privs_level_admin);
                break;
            //演讲者
            case 1:
                privilegeName = WHApp.getInstance().getString(R.string.privs_level_speaker);
                break;
            //管理员兼演讲者
            case 2:
                privilegeName = WHApp.getInstance().getString(R.string.privs_level_admin_speaker);
                break;
            //无限制
            case 3:
                privilegeName = WHApp.getInstance().getString(R.string.privs_level_no_limited);
                break;
            //禁止
            case 4:
                privilegeName = WHApp.getInstance().getString(R.string.privs_level_forbidden);
                break;
        }
        return privilegeName;
    }

    /**
     * 获取当前音频的切换状态
     *
     * @param connectState 音频切换状态类型
     */
    public static String getAudioSwitchName(int connectState){
        // Codes 0 to 3 each get a named state; any other value returns the switch-failure label.
        switch (connectState) {
            case 1:
                return WHApp.getInstance().getString(R.string.pt_room_onaudio_switch_receiver);
            case 2:
                return WHApp.getInstance().getString(R.string.pt_room_onaudio_switch_headset);
            case 3:
                return WHApp.getInstance().getString(R.string.pt_room_onaudio_switch_bluetooth);
            case 0:
                return WHApp.getInstance().getString(R.string.pt_room_onaudio_open);
        }
        return WHApp.getInstance().getString(R.string.pt_room_onaudio_switch_fail);
    }

    /**
     * 转换时钟格式
     *
     * @param time 需要转换成时钟格式的时间
     */
    public static String formatClock(long time){
        // Builds H:MM:SS or MM:SS from a second count: 3725 gives hour 1, minute 2, second 5 and
        // the text 01:02:05, while 59 gives 00:59.
        StringBuffer sbMediaStatusStart = new StringBuffer();
        //时间中的秒
        long sec = time % 60;
        //时间不少于1小时 解析小时
        if (time >= 60 * 60) {
            //时间中的小时
            int hour = (int) (time / 60 / 60);
            // Hours are padded only up to two digits, so 360000 seconds gives 100:00:00; below one
            // hour the hour field is left out entirely.
            if (hour < 10) {
                sbMediaStatusStart.append("0" + hour + ":");
            } else {
                sbMediaStatusStart.append(hour + ":");
            }
        }
        //时间中的分钟
        long min = time / 60 % 60;
        // Minutes are taken modulo 60 because whole hours were already printed: 3725 / 60 is 62,
        // and 62 % 60 is 2.
        if (min < 10) {
            sbMediaStatusStart.append("0" + min + ":");
        } else {
            sbMediaStatusStart.append(min + ":");
        }

        if (sec < 10) {
            sbMediaStatusStart.append("0" + sec);
        } else {
            sbMediaStatusStart.append("" + sec);
        }
        return sbMediaStatusStart.toString();
    }

    /**
     * 获取音频切换状态
     *
     * @param Variable 音频切换状态
     */
    public static String getAudioRouteName(int Variable){
        // Returns the _str variants of the audio labels; value 0 and any unrecognized value both
        // give the same open label.
        switch (Variable) {
            case 0:
                return WHApp.getInstance().getString(R.string.pt_room_onaudio_open_str);
            case 1:
                return WHApp.getInstance().getString(R.string.pt_room_onaudio_switch_receiver_str);
            case 2:
                return WHApp.getInstance().getString(R.string.pt_room_onaudio_switch_headset_str);
            case 3:
                return WHApp.getInstance().getString(R.string.pt_room_onaudio_switch_bluetooth_str);
        }
        return WHApp.getInstance().getString(R.string.pt_room_onaudio_open_str);
    }

    /**
     * 格式化参会者角色（姓名）
     *
     * @param levelType 角色信息
     * @param Variable 参会者姓名
     */
    public static String formatParticipantRole(short levelType, String Variable){
        String title;
        // Builds the role label followed by the name in parentheses: level 2 with name A gives the
        // admin label then (A). Level 4 and any other value, including 0, fall through to the
        // participant label.
        switch (levelType) {
            case 1:
                //系统管理员
                title = WHApp.getInstance().getString(R.string.pt_chat_details_system_admin)+ "("+Variable+")";
                break;
            case 2:
                //管理员
                title = WHApp.getInstance().getString(R.string.pt_chat_details_admin)+ "("+Variable+")";
                break;
            case 3:
                //临时管理员
                title = WHApp.getInstance().getString(R.string.pt_chat_details_temporary_admin)+ "("+Variable+")";
                break;
            case 4:
            default:
                //参会者
                title = WHApp.getInstance().getString(R.string.pt_chat_details_participant)+ "("+Variable+")";
                break;
        }
        return title;
    }
}
