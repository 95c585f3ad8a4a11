/*
 * Stores strings, booleans, ints, longs, capped recent-item lists and serialized objects in one
 * private SharedPreferences file named by prefsName. setApplication must run before any method
 * except saveObject and readObject, which take their own Context; until then application is null
 * and getSharedPreferences throws a NullPointerException. Every write uses commit and drops its
 * result. A list is kept as one ';'-delimited string and an object as Base64 text of Java
 * serialization, so both share the key space with plain strings.
 */
package com.wh2007.mvp.config;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PrefsUtils {
    /**
     * Set by setApplication; every method except saveObject and readObject dereferences it.
     */
    private static Application application; // 应用实例
    /**
     * Name of the single preferences file. All typed getters read this same file, so one key must
     * keep one type or the typed getter throws ClassCastException.
     */
    private static String prefsName = "WH2007";

    public static void setApplication(Application application) {
        PrefsUtils.application = application;
    }

    /***********************String 存储***************************/

    /**
     * 存储String类型数据
     *
     * @param name 存储的名称
     * @param data 存储的数据
     */
    public static void putString(String name, String data) {
        SharedPreferences sp = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(name, data);
        // commit writes synchronously; its success flag is dropped.
        editor.commit();
    }

    /**
     * 取出String类型数据
     *
     * @param name 存储的名称
     * @return 存储的数据
     */
    public static String getString(String name) {
        SharedPreferences sp = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A missing key yields "" rather than null, and addListItem and getStringList depend on
        // that when they call contains and isEmpty.
        return sp.getString(name, "");
    }

    /***********************boolean 存储***************************/

    /**
     * 存储boolean类型数据
     *
     * @param name 存储的名称
     * @param data 存储的数据
     */
    public static void putBoolean(String name, boolean data) {
        SharedPreferences sp = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(name, data);
        editor.commit();
    }

    /**
     * 取出boolean类型数据
     *
     * @param name 存储的名称
     * @return 存储的数据
     */
    public static boolean getBoolean(String name) {
        SharedPreferences sp = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sp.getBoolean(name, false); // 默认返回 false
    }

    /**
     * 取出boolean类型数据
     *
     * @param name 存储的名称
     * @return 存储的数据
     */
    public static boolean getBooleanOrTrue(String name) {
        SharedPreferences sp = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sp.getBoolean(name, true); // 默认返回 true
    }

    /***********************int 存储***************************/

    /**
     * 存储int类型数据
     *
     * @param name 存储的名称
     * @param data 存储的数据
     */
    public static void putInt(String name, int data) {
        SharedPreferences sp = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(name, data);
        editor.commit();
    }

    /**
     * 取出int类型数据
     *
     * @param name 存储的名称
     * @return 存储的数据
     */
    public static int getInt(String name) {
        SharedPreferences sp = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // -1 doubles as "not found", so a stored -1 cannot be told apart from a missing key;
        // getIntOrDefault lets the caller pick another sentinel.
        return sp.getInt(name, -1); // 默认返回 -1
    }

    /**
     * 取出int类型数据
     *
     * @param name 存储的名称
     * @param def  没有找到时的默认值
     * @return 存储的数据
     */
    public static int getIntOrDefault(String name, int def) {
        SharedPreferences sp = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sp.getInt(name, def);
    }

    /**
     * 存储long类型数据
     *
     * @param name 存储的名称
     * @param data 存储的数据
     */
    public static void putLong(String name, long data) {
        SharedPreferences sp = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(name, data);
        editor.commit();
    }

    /**
     * 取出long类型数据
     *
     * @param name 存储的名称
     * @return 存储的数据
     */
    public static long getLong(String name) {
        SharedPreferences sp = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // A missing key reads as 0, the same as a stored 0.
        return sp.getLong(name, 0); // 默认返回 0
    }

    /**
     * 给指定的键值添加对应的项(确定添加)
     *
     * @param name 存储的名称
     * @param ma   添加的项
     */
    public static void addListItem(final String name, String ma) {
        // Semicolons delimit the list, so they are stripped from the item: "a;b" is stored as
        // "ab".
        if (ma.contains(";")) {
            ma = ma.replace(";", "");
        }
        SharedPreferences sp = application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String string = getString(name); // 获取到原有的信息
        SharedPreferences.Editor editor = sp.edit();
        // For a list such as ";a;b;", re-adding "a" first replaces ";a;" with ";", then appends
        // it, giving ";b;a;". The item moves to the end and is not duplicated.
        if (string.contains(";")) { //已有列表项时
            string = string.replace(";" + ma + ";", ";"); //去除此项
            String[] split = string.split(";");
            String remoma = string;
            // At five entries the oldest is dropped. ";a;b;c;d;" splits into "", a, b, c, d, so
            // substring(1) removes only the leading ';' and adding "e" gives "a;b;c;d;e;". Adding
            // "f" then splits into five items and drops "a;", giving "b;c;d;e;f;".
            if (split.length >= 5){
                remoma = string.substring(split[0].length() + ";".length(), string.length());
            }
            editor.putString(name, remoma + ma + ";");
        } else {
            // First item on an empty value: adding "x" stores ";x;".
            editor.putString(name, ";" + string + ma + ";");
        }
        editor.commit();
    }

    /**
     * 获取数据中的所有列表数据
     *
     * @param name 存储的名字
     * @return 返回的集合
     */
    public static List<String> getStringList(String name) {
        String string = getString(name); // 获取到原有的信息
        List<String> list = new ArrayList<String>();
        if (!string.isEmpty()) { // 当列表不为空的时候
            String[] split = string.split(";");
            // Walks backwards so the newest item comes first, and skips the empty piece left by a
            // leading ';'. "b;c;d;e;f;" yields f, e, d, c, b.
            for (int i = split.length - 1; i >= 0; i--) {
                if (!split[i].isEmpty()) {
                    list.add(split[i]);
                }
            }
        }
        return list;
    }

    /***********************Object 存储***************************/

    /**
     * 存储Object类型数据
     *
     * @param name 存储的名称
     * @param data 存储的数据
     */
    public static <T> boolean putObject(String name, T data) {
        return saveObject(application, prefsName, name, data);
    }

    /**
     * 通用的取出数据
     *
     * @param name 存储的名字
     * @return 返回取出的由存储的所有内容
     */
    public static <T> T getObject(String name) {
        return readObject(application, prefsName, name);
    }

    /**
     * 保存对象
     *
     * @param context 程序运行的目标环境
     * @param fileName SP文件的名字
     * @param data 保存对象
     */
    public static <T> boolean saveObject(Context context, String fileName, String key, T data) {
        try {
            SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // A null object is stored as "", which readObject treats as absent and returns null
            // for.
            if (data == null) {
                editor.putString(key, "");
                editor.commit();
                return true;
            }
            // 创建字节输出流
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // 创建对象输出流，并封装字节流
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            //将对象写入字节流
            oos.writeObject(data);
            //将字节流转换为Base64位 并保存sp文件中
            byte[] byteArray = baos.toByteArray();
            // Base64 turns the serialized bytes into text that SharedPreferences can hold. DEFAULT
            // mode may insert line breaks, and the decode in readObject accepts them.
            String string = new String(Base64.encode(byteArray, Base64.DEFAULT));
            editor.putString(key, string);
            editor.commit();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 读取对象
     *
     * @param context 程序运行的环境
     * @param fileName SP文件的名字
     * @return 返回的目标对象
     */
    public static <T> T readObject(Context context, String fileName, String key) {
        try {
            SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            // A missing key and a stored null both read as "" and return null just below.
            String productBase64 = sp.getString(key, "");
            //读取字节
            if (productBase64.length() == 0) {
                return null;
            }
            // Malformed Base64 throws IllegalArgumentException, which the catch below handles.
            byte[] base64 = Base64.decode(productBase64, Base64.DEFAULT);

            //封装到字节流
            ByteArrayInputStream bais = new ByteArrayInputStream(base64);
            //再次封装
            ObjectInputStream ois = new ObjectInputStream(bais);
            //读取对象
            return (T) ois.readObject();

        } catch (Exception e) {
            // Any failure, including a stored class that no longer deserializes, gives null. The
            // (T) cast is unchecked, so a wrong type surfaces as ClassCastException at the
            // caller's assignment, not here.
            e.printStackTrace();
            return null;
        }
    }

}
