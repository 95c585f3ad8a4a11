/*
 * Keeps the list of cameras available to the controller: local cameras are loaded once at
 * initialize through the legacy Camera API or Camera2, and USB cameras are added and removed as
 * USBMonitor reports devices that match the first device filter. Each change reaches the
 * EventListener as an added, removed or updated notification carrying a fresh bare config. A USB
 * camera opens in two steps: openCamera stores a copy of the request in pendingConfig and asks for
 * permission, then onConnect fills in the device and control block and passes it on through
 * notifyError. listenerLock guards the listener; cameraLock guards the list and pendingConfig.
 * Static helpers look up lens facing, build keys and manage ByteCache pools.
 */
package com.wh2007.hardware.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;
import com.wh2007.base.cache.ByteCache;
import com.wh2007.base.log.Logger;
import com.wh2007.hardware.device.EventListener;
import com.wh2007.include.VideoSize;
import com.wh2007.open.AppContext;
import com.wh2007.open.util.DeviceIds;
import com.wh2007.open.util.AndroidVersion;
import com.wh2007.open.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * USB相机监控器
 */
public class UsbCameraMonitor implements USBMonitor.OnDeviceConnectListener {

    /**
     * Recomputed by initialize; release reads it to decide whether USB teardown is needed.
     */
    private boolean usbSupported = true;
    private USBMonitor usbMonitor = null;
    /**
     * Only the first filter from the asset is kept; while it is null, attach and detach events are
     * ignored.
     */
    private DeviceFilter deviceFilter = null;

    private EventListener listener = null;
    private ArrayList<CameraConfig> cameras = new ArrayList<>();
    /**
     * Holds the single USB open that is waiting for a connection; a second openCamera before
     * onConnect replaces it.
     */
    private CameraConfig pendingConfig = null;

    private ReentrantLock listenerLock = new ReentrantLock();
    private ReentrantLock cameraLock = new ReentrantLock();

    /**
     * A config is added only if no entry has the same id and type, but the added notification is
     * sent even for a duplicate, outside cameraLock and with a bare copy that carries no USB
     * device.
     */
    private void registerCamera(CameraConfig config) {
        cameraLock.lock();
        try {
            int index = findCameraIndex(config);//查找是否已有相同记录
            if (-1 == index) {//未存在
                cameras.add(config);//添加摄像头
            }
        } finally {
            cameraLock.unlock();
        }

        EventListener notifier = getListener();//获取事件监听
        if (null == notifier) {//不存在，返回
            return;
        }

        short code = 0;
        CameraConfig cameraConfig = CameraConfig.create(
                config.getCameraId(),
                config.getCameraType(),
                config.getFacing()
        );
        notifier.notifyAdded(code, cameraConfig);
    }

    /**
     * The removed notification is sent even when no matching entry was found.
     */
    private void unregisterCamera(CameraConfig config) {
        cameraLock.lock();//申请互斥锁
        try {
            int index = findCameraIndex(config);//查找已注册的摄像头
            if (-1 != index) {//存在
                cameras.remove(index);//删除该摄像头
            }
        } finally {
            cameraLock.unlock();//释放互斥锁
        }

        //获取事件监听器
        EventListener notifier = getListener();
        if (null == notifier) {//未设置事件监听器
            return;//返回
        }

        short code = 0;
        CameraConfig cameraConfig = CameraConfig.create(
                config.getCameraId(),
                config.getCameraType(),
                config.getFacing()
        );
        notifier.notifyRemoved(code, cameraConfig);//remove命令
    }

    /**
     * 加载本地摄像机
     */
    private int loadLocalCameras() {
        // Each camera's id is its index in the legacy list, and facing maps to 0 for front, 1 for
        // back and 2 for anything else. Callers hold cameraLock; the method always returns 0.
        Camera.CameraInfo info = new Camera.CameraInfo();//摄像头信息
        int cameraCount = Camera.getNumberOfCameras();//摄像头个数
        for (int i = 0; i < cameraCount; i++) {//依次处理
            Camera.getCameraInfo(i, info);//按位置查找摄像头并将数据填充到info
            int facing = info.facing;//获取朝向
            CameraConfig config;//相机配置对象
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {//如果是前置摄像头
                config = CameraConfig.create(i, 0, 0);//本地前置摄像头
            } else if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {//如果是后置摄像头
                config = CameraConfig.create(i, 0, 1);//本地后置摄像头
            } else {
                config = CameraConfig.create(i, 0, 2);//本地其他朝向摄像头
            }
            cameras.add(config);//保存摄像头配置对象
        }

        return 0;
    }

    /**
     * 初始化
     * @param aListener 事件监听器
     * @param useCamera 为 true 时通过 Camera2 加载本地相机
     * @return 状态码
     */
    int initialize(EventListener aListener, boolean useCamera) {
        // A null listener returns -5536 and changes nothing.
        if (null == aListener) {//没有传递事件监听器
            return -5536;
        }
        // Stored before USB setup so that events raised during registration already have a
        // listener.
        setListener(aListener);//设置事件监听

        // 检查 USB 支持情况
        usbSupported = !AppContext.isUsbDisabled();
        Context context = AppContext.getContext();//应用上下文
        if (usbSupported) {//有USB支持
            // Only the first filter read from the asset is used; with an empty list the filter
            // stays null and USB devices are ignored.
            List<DeviceFilter> filterList = DeviceFilter.getDeviceFilters(context, "assets/device_filter.xml");
            if (filterList.size() > 0) {//有过滤器
                deviceFilter = filterList.get(0);//直接用第一个
            }

            // 初始化USB监控器
            usbMonitor = new USBMonitor(context, this);
            usbMonitor.register();//注册设备连接事件监听
        }

        // loadCamera2Devices takes cameraLock again; ReentrantLock lets the same thread take it
        // twice.
        cameraLock.lock();//申请互斥锁开始加载本地相机
        try {
            if (useCamera) {
                return loadCamera2Devices(context);
            } else {
                return loadLocalCameras();
            }
        } finally {
            cameraLock.unlock();
        }
    }

    /**
     * 释放资源
     */
    void release() {
        // USB teardown runs first, then the listener is cleared so later callbacks stop notifying,
        // then the list is emptied.
        if (usbSupported && null != usbMonitor) {//有USB管理器对象
            if (usbMonitor.isRegistered()) {//USB管理器已经注册
                usbMonitor.unregister();//取消USB管理器注册
            }
            usbMonitor.destroy();//销毁资源
        }

        listenerLock.lock();
        try {
            listener = null;
        } finally {
            listenerLock.unlock();
        }

        cameraLock.lock();
        try {
            cameras.clear();
        } finally {
            cameraLock.unlock();
        }
    }



    /**
     * *****************************************************************************************
     * USBMonitor.OnDeviceConnectListener Interface
     * *****************************************************************************************
     */

    @Override
    public void onAttach(UsbDevice device) {
        //设备需与过滤器匹配
        if (deviceFilter == null
                || !deviceFilter.matches(device) //匹配失败
                || deviceFilter.isExclude) { //排除的设备
            // Stops when no filter is loaded, the device does not match, or the filter is an
            // exclude filter.
            return;//没匹配到摄像头，或者是要排除的摄像头，不进行后续处理
        }

        //创建相机配置对象
        CameraConfig config = CameraConfig.create(device.getDeviceId(), 1, 3);
        // USB cameras get type 1 and facing 3 and use the USB device id as camera id; only the
        // listed config keeps the device.
        config.setUsbDevice(device);//外部摄像头设备给配置对象
        registerCamera(config);//注册摄像头
    }

    @Override
    public void onCancel(UsbDevice device) {
        // Reports -4432 through notifyUpdated for a bare USB config; pendingConfig is left as it
        // is.
        EventListener notifier = getListener();
        if (null == notifier) {
            return;
        }

        short code = -4432;
        CameraConfig config = CameraConfig.create(
                device.getDeviceId(),
                1,
                3
        );
        notifier.notifyUpdated(code, config);
    }

    @Override
    public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {
        EventListener notifier = getListener();
        if (null == notifier) {
            return;
        }

        // The notifier is called while cameraLock is held, so the controller's notifyError takes
        // sessionLock inside this lock.
        cameraLock.lock();
        try {
            // A connection with no open waiting for it is reported as -4432.
            if (null == pendingConfig) {
                short code = -4432;
                CameraConfig config = CameraConfig.create(
                        device.getDeviceId(),
                        1,
                        3
                );
                notifier.notifyUpdated(code, config);
            } else {
                // The waiting request receives the connected device and its control block before
                // it is passed on with code 0 and cleared.
                pendingConfig.setUsbDevice(device);
                pendingConfig.setUsbControlBlock(ctrlBlock);

                short code = 0;
                notifier.notifyError(code, pendingConfig);
                pendingConfig = null;
            }
        } finally {
            cameraLock.unlock();
        }
    }

    @Override
    public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
    }

    @Override
    public void onDetach(UsbDevice device) {
        // Uses the same filter checks as onAttach, so only devices that could have been added are
        // removed.
        if (deviceFilter == null
                || !deviceFilter.matches(device)
                || deviceFilter.isExclude) {
            return;
        }

        // Removal matches on id and type only, so this bare config finds the entry onAttach
        // stored.
        CameraConfig config = CameraConfig.create(device.getDeviceId(), 1, 3);
        unregisterCamera(config);
    }


    /**
     * Returns -4435 without a CameraManager and -4516 when the id list cannot be read or an id is
     * not numeric; cameras added before such an error stay in the list. Ids are parsed as ints,
     * cameras with no LENS_FACING are skipped, and facing maps to 0 front, 1 back, 2 other.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int loadCamera2Devices(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return -4435;
        }

        cameraLock.lock();
        try {
            String[] allCameraIds = manager.getCameraIdList();
            for (String cameraId : allCameraIds) {
                CameraCharacteristics cc = manager.getCameraCharacteristics(cameraId);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (null == facing) {
                    continue;
                }

                CameraConfig.CameraConfigBuilder builder = new CameraConfig.CameraConfigBuilder();
                builder.setCameraId(Integer.parseInt(cameraId));
                builder.setCameraType(0);
                CameraConfig config = builder.getConfig();

                if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    config.setFacing(0);
                } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    config.setFacing(1);
                } else {
                    config.setFacing(2);
                }
                cameras.add(config);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return -4516;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -4516;
        } finally {
            cameraLock.unlock();
        }

        return 0;
    }

    /**
     * 编码键
     * @param id 相机编号
     * @param type 相机类型
     * @return 键
     */
    static long encodeKey(int id, int type) {
        // Packs id and type into one int, so camera 3 of type 1 becomes 31; ids are distinct only
        // while type stays below 10, and id * 10 wraps for ids above Integer.MAX_VALUE / 10.
        int cameraId = id * 10 + type;
        return DeviceIds.makeDeviceId(cameraId, (byte) 1, (byte) 0);
    }



    /**
     * Linear search returning the first entry with the same id and type, or -1; callers hold
     * cameraLock.
     */
    private int findCameraIndex(CameraConfig config) {
        for(int i=0; i< cameras.size(); i++) {
            if (cameras.get(i).getCameraId() == config.getCameraId()
                    && cameras.get(i).getCameraType() == config.getCameraType() ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 检查相机权限
     * @return 是否已授权
     */
    static boolean hasCameraPermission() {
        // Granted when the Android version needs no runtime permission, or when the CAMERA
        // permission is granted.
        return !AndroidVersion.requiresRuntimePermission()
                || PermissionUtil.isGranted(AppContext.getContext(), Manifest.permission.CAMERA);
    }

    /**
     * Uses the same facing mapping as loadLocalCameras and returns -1 for an index outside the
     * legacy list, such as 2 on a device with two cameras.
     */
    static int cameraFacing(int cameraUId) {
        Camera.CameraInfo info = new Camera.CameraInfo();//摄像头信息
        int cameraCount = Camera.getNumberOfCameras();//摄像头个数
        if (0 <= cameraUId && cameraUId < cameraCount) {
            Camera.getCameraInfo(cameraUId, info);
            int facing = info.facing;
            if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {//如果是前置摄像头
                return 0;
            } else if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {//如果是后置摄像头
                return 1;
            } else {
                return 2;
            }
        }

        return -1;
    }


    /**
     * *****************************************************************************************
     * [Set/Get] Property Methods
     * *****************************************************************************************
     */

    public EventListener getListener() {
        listenerLock.lock();
        try {
            return listener;
        } finally {
            listenerLock.unlock();
        }
    }

    /**
     * Returns bare copies holding only id, type and facing, so callers never touch the stored
     * configs or their USB devices; null entries are skipped.
     */
    ArrayList<CameraConfig> getCameras() {
        ArrayList<CameraConfig> result = new ArrayList<>();
        cameraLock.lock();
        try {
            for(int i=0; i< cameras.size(); i++) {
                CameraConfig config = cameras.get(i);
                if (null == config) {
                    continue;
                }
                result.add(CameraConfig.create(
                        config.getCameraId(),
                        config.getCameraType(),
                        config.getFacing()
                ));
            }
        } finally {
            cameraLock.unlock();
        }

        return result;
    }

    /**
     * Every failure is both returned and reported through notifyUpdated, except the
     * missing-listener case, which only returns -5536.
     */
    int openCamera(CameraConfig config) {
        EventListener notifier = getListener();
        if (null == notifier) {
            return -5536;
        }

        int result = -5536;
        cameraLock.lock();
        try {
            // The lookup matches on id and type, so the caller's config may lack the device that
            // the stored entry holds.
            int index = findCameraIndex(config);
            if (-1 != index) {
                switch (config.getCameraType()) {
                    case 0: {//本地相机
                        result = -4434;
                        Logger.logInfo("cameraUtil", "can not connect to a local camera !!!");
                        short code = -4434;
                        notifier.notifyUpdated(code, config);
                    }
                    break;
                    case 1: {//USB 相机
                        // The device comes from the stored entry because the caller's config may
                        // not carry one.
                        UsbDevice device = cameras.get(index).getUsbDevice();
                        if (null != usbMonitor) {
                            // A copy of the caller's config waits for onConnect; a result of 0
                            // means only that permission was requested, not that the camera is
                            // open.
                            pendingConfig = new CameraConfig();
                            pendingConfig.copyFrom(config);

                            usbMonitor.requestPermission(device);
                            result = 0;
                        } else {
                            result = -5536;
                            Logger.logInfo("cameraUtil", "USBMonitor not init !!!");
                            short code = -5536;
                            notifier.notifyUpdated(code, config);
                        }
                    }
                    break;
                    case 2: {//网络相机
                        result = -4434;
                        Logger.logInfo("cameraUtil", "can not connect to a net camera !!!");
                        short code = -4434;
                        notifier.notifyUpdated(code, config);
                    }
                    break;
                    // Unknown types get -4434, like local and network cameras.
                    default:
                        result = -4434;
                        short code = -4434;
                        notifier.notifyUpdated(code, config);
                        break;
                }
            } else {
                // An unlisted camera is reported as -4433, while the returned result stays -5536.
                short code = -4433;
                notifier.notifyUpdated(code, config);
            }

        } finally {
            cameraLock.unlock();
        }

        return result;
    }

    /**
     * 构造键
     * @param uid 相机唯一标识
     * @param type 相机类型
     * @return 键
     */
    static String makeKey(int uid, int type) {
        // Joins the decimal digits with no separator, so uid 12 with type 1 gives "121"; keys stay
        // distinct only while type is a single digit.
        return uid + "" + type;
    }

    /**
     * 准备相机缓冲池
     * @param resolution 分辨率
     */
    static void preparePool(String poolKey, int resolution) {
        ByteCache cache = ByteCache.getInstance();
        // The pool is configured only when the key is new, so a later call with another resolution
        // leaves an existing pool unchanged.
        if (!cache.contains(poolKey)) {
            VideoSize size = new VideoSize(resolution);
            // The buffer size width * height * 3 / 2 is one YUV 4:2:0 frame; a 640 by 480 size
            // gives 460800 bytes.
            cache.configure(poolKey, 2, size.width * size.height * 3 / 2, true);
        }
    }

    /**
     * 获取方向
     * @param cameraId 相机 id
     * @return 朝向，失败返回 -1
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static int getLensFacing(int cameraId) {
        // The camera id is turned into a Camera2 id string; -1 is returned when there is no
        // CameraManager, no LENS_FACING value or a CameraAccessException.
        int result;
        CameraManager manager = (CameraManager) AppContext.getContext().getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            result = -1;
        } else {
            String clientId = String.valueOf(cameraId);
            try {
                CameraCharacteristics cc = manager.getCameraCharacteristics(clientId);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (null == facing) {
                    result = -1;
                } else if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    result = 0;
                } else if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                    result = 1;
                } else {
                    result = 2;
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
                result = -1;
            }

        }
        return result;
    }

    /**
     * 释放相机缓冲池
     * @param key 键
     */
    static void releasePool(String key) {
        ByteCache cache = ByteCache.getInstance();
        // Removing the key lets the next preparePool call configure the pool again.
        cache.remove(key);
    }

    public void setListener(EventListener value) {
        listenerLock.lock();
        try {
            listener = value;
        } finally {
            listenerLock.unlock();
        }
    }

}
