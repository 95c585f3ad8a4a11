/*
 * Stand-in for the host device's USB host (UsbDevice and the system's USB service under
 * Robolectric, which has none): a device's id is what the system derives from its name
 * /dev/bus/usb/BBB/DDD, bus * 1000 + device (the native call behind UsbDevice.getDeviceId gives 0
 * under Robolectric), and a UVC camera plugged in is listed by the UsbManager (the app holding
 * its permission) and broadcast (ACTION_USB_DEVICE_ATTACHED) as the system does. Registered for
 * every test and the launcher in src/test/resources/robolectric.properties.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(UsbDevice.class)
public class HostUsb {
    private static final Pattern NAME = Pattern.compile("/dev/bus/usb/(\\d+)/(\\d+)");

    @Implementation
    protected static int native_get_device_id(String name) {
        Matcher m = NAME.matcher(name);
        return m.lookingAt() ? Integer.parseInt(m.group(1)) * 1000 + Integer.parseInt(m.group(2)) : 0;
    }

    @Implementation
    protected static String native_get_device_name(int id) {
        return String.format("/dev/bus/usb/%03d/%03d", id / 1000, id % 1000);
    }

    /** A UVC camera (class 239, subclass 2) plugged in at name, e.g. "/dev/bus/usb/001/002". */
    public static UsbDevice attach(Context context, String name) {
        UsbDevice device = new UsbDevice.Builder(name, 0x046d, 0x0825, 239, 2, 1, "Host", "USB camera", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }
}
