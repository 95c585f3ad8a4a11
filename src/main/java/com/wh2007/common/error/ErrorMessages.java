/*
 * Turns a short result code into a localized message string. One switch maps each known code to a
 * string resource read through AppContext.getString. Several codes share one message, either
 * through stacked case labels or through separate cases that name the same resource. Any code not
 * listed falls back to the generic error text followed by a colon and the number
 * DeviceIds.toResultCode gives for that code.
 */
package com.wh2007.common.error;

import com.wh2007.common.R;
import com.wh2007.open.AppContext;
import com.wh2007.open.util.DeviceIds;

/**
 * 错误信息
 */
public class ErrorMessages implements ErrorMessageProvider {
    /**
     * 获取错误信息
     *
     * @param errorCode 错误码
     */
    public static String getErrorMessage(short errorCode) {
        // Assigned in every branch, default included, so it is always set by the return.
        String msg;
        // A switch on a short matches exact values; each label must lie within -32768 to 32767,
        // and the same value on two labels would not compile.
        switch (errorCode) {
            // Zero is the only code mapped to the success message; every other listed code is
            // negative.
            case 0:
                msg = AppContext.getString(R.string.wherror_success);
                break;
            // These three fall through to one login IP message, while -15534, which lies between
            // them, gets its own message below.
            case -15535:
            case -15533:
            case -15532:
                msg = AppContext.getString(R.string.wherror_login_ip_error);
                break;
            case -15534:
                msg = AppContext.getString(R.string.wherror_connect_failed);
                break;
            // -5536 and -5494 name the same resource in separate cases, so editing one case leaves
            // the other as it was.
            case -5536:
                msg = AppContext.getString(R.string.wherror_login_info_error);
                break;
            case -5494:
                msg = AppContext.getString(R.string.wherror_login_info_error);
                break;
            case -5492:
                msg = AppContext.getString(R.string.wherror_reached_the_ceiling);
                break;
            case -5491:
                msg = AppContext.getString(R.string.wherror_the_server_is_full);
                break;
            case -5490:
                msg = AppContext.getString(R.string.wherror_busy_doing);
                break;
            case -5488:
                msg = AppContext.getString(R.string.wherror_room_pwd_error);
                break;
            case -5486:
                msg = AppContext.getString(R.string.wherror_account_already_exists);
                break;
            case -5485:
                msg = AppContext.getString(R.string.wherror_error_room_id);
                break;
            case -5484:
                msg = AppContext.getString(R.string.wherror_data_error);
                break;
            case -5483:
                msg = AppContext.getString(R.string.wherror_timeout);
                break;
            case -5473:
                msg = AppContext.getString(R.string.wherror_waiting);
                break;
            case -5471:
                msg = AppContext.getString(R.string.wherror_canceled);
                break;
            case -5470:
                msg = AppContext.getString(R.string.wherror_rejected);
                break;
            case -5469:
                msg = AppContext.getString(R.string.wherror_authorized);
                break;
            // -4521 further down reads the same wherror_no_per_to_do resource.
            case -5468:
                msg = AppContext.getString(R.string.wherror_no_per_to_do);
                break;
            case -5467:
                msg = AppContext.getString(R.string.wherror_conference_state_expired);
                break;
            case -5466:
                msg = AppContext.getString(R.string.wherror_staff_only);
                break;
            case -5465:
                msg = AppContext.getString(R.string.wherror_forbidden);
                break;
            case -5428:
                msg = AppContext.getString(R.string.wherror_room_deleted);
                break;
            case -5427:
                msg = AppContext.getString(R.string.wherror_server_ar_expire);
                break;
            case -5425:
                msg = AppContext.getString(R.string.wherror_room_not_found);
                break;
            case -5424:
                msg = AppContext.getString(R.string.wherror_speker_the_ceiling);
                break;
            // -15534, -4533 and -4522 all map to the connect failed message.
            case -4533:
                msg = AppContext.getString(R.string.wherror_connect_failed);
                break;
            // Three adjacent codes share the reconnection message.
            case -4532:
            case -4531:
            case -4530:
                msg = AppContext.getString(R.string.wherror_network_reconnection);
                break;
            case -4527:
                msg = AppContext.getString(R.string.wherror_long_time_no_date);
                break;
            case -4522:
                msg = AppContext.getString(R.string.wherror_connect_failed);
                break;
            case -4521:
                msg = AppContext.getString(R.string.wherror_no_per_to_do);
                break;
            case -4514:
                msg = AppContext.getString(R.string.wherror_thread_stopped);
                break;
            case -4513:
                msg = AppContext.getString(R.string.wherror__screen_share_error);
                break;
            // Codes from -4435 to -4426 each have their own camera message.
            case -4435:
                msg = AppContext.getString(R.string.wherror_camera_no_support);
                break;
            case -4430:
                msg = AppContext.getString(R.string.wherror_camera_occupy);
                break;
            case -4429:
                msg = AppContext.getString(R.string.wherror_camera_open);
                break;
            case -4426:
                msg = AppContext.getString(R.string.wherror_camera_parameter_anomaly);
                break;
            // -4336, -4332 and -4331 each read a separate resource.
            case -4336:
                msg = AppContext.getString(R.string.wherror_invitation_code_error);
                break;
            case -4332:
                msg = AppContext.getString(R.string.wherror_exceeds_the_maximum_limit);
                break;
            case -4331:
                msg = AppContext.getString(R.string.wherror_no_net);
                break;
            case -4236:
                msg = AppContext.getString(R.string.wherror_media_uninitialized);
                break;
            case -4235:
                msg = AppContext.getString(R.string.wherror_audio_close);
                break;
            case -4136:
                msg = AppContext.getString(R.string.wherror_exceeds_media_projection_manager);
                break;
            case -4135:
                msg = AppContext.getString(R.string.wherror_synchronization_share_no);
                break;
            case -4134:
                msg = AppContext.getString(R.string.wherror_system_low_version);
                break;
            case -4133:
                msg = AppContext.getString(R.string.wherror_no_relevant_permission);
                break;
            // Unlisted codes, for example 1 or -1, end here: ":%d" is appended to the generic
            // error text and String.format fills in DeviceIds.toResultCode(errorCode). The
            // resource text itself becomes part of the format pattern.
            default:
                msg = String.format(AppContext.getString(R.string.wherror_error) + ":%d", DeviceIds.toResultCode(errorCode));
                break;
        }
        return msg;
    }
}
