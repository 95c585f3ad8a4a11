/*
 * Stand-in for com.serenegiant.usb.DeviceFilter of the UVCCamera library (libuvccamera), which
 * cannot be had here: the <usb-device> entries of a device filter XML file in the app's assets
 * (vendor-id, product-id, class, subclass, protocol, exclude; a missing value matches anything).
 */
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class DeviceFilter {
    private final int vendorId;
    private final int productId;
    private final int clazz;
    private final int subclass;
    private final int protocol;
    public final boolean isExclude;

    private DeviceFilter(int vendorId, int productId, int clazz, int subclass, int protocol, boolean isExclude) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.clazz = clazz;
        this.subclass = subclass;
        this.protocol = protocol;
        this.isExclude = isExclude;
    }

    /**
     * The filters of the asset file at path ("assets/..." or a name inside assets); an empty list
     * when the file is missing or unreadable.
     */
    public static List<DeviceFilter> getDeviceFilters(Context context, String path) {
        List<DeviceFilter> filters = new ArrayList<>();
        String name = path.startsWith("assets/") ? path.substring("assets/".length()) : path;
        try (InputStream in = context.getAssets().open(name)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    filters.add(new DeviceFilter(number(parser, "vendor-id"), number(parser, "product-id"),
                            number(parser, "class"), number(parser, "subclass"), number(parser, "protocol"),
                            "true".equals(parser.getAttributeValue(null, "exclude"))));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filters;
    }

    private static int number(XmlPullParser parser, String attribute) {
        String value = parser.getAttributeValue(null, attribute);
        if (value == null || value.isEmpty()) {
            return -1;
        }
        return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
    }

    private boolean matches(int deviceClass, int deviceSubclass, int deviceProtocol) {
        return (clazz == -1 || clazz == deviceClass) && (subclass == -1 || subclass == deviceSubclass)
                && (protocol == -1 || protocol == deviceProtocol);
    }

    /**
     * The ids must match, and the class triple of the device or of one of its interfaces.
     */
    public boolean matches(UsbDevice device) {
        if (device == null || (vendorId != -1 && device.getVendorId() != vendorId)
                || (productId != -1 && device.getProductId() != productId)) {
            return false;
        }
        if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
            return true;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
                return true;
            }
        }
        return false;
    }
}
