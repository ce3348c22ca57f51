/*
 * Loads a whole file into a byte array, either from a filesystem path or from the app's assets
 * through the Context's AssetManager. Every overload follows the same steps: open a stream, size a
 * buffer from available(), fill it with one read call, close the stream and return the buffer. The
 * overloads differ only in how they choose the source: a non-null path beats an asset name, a flag
 * picks between two fixed asset names, an index is turned into an asset name, or the asset name is
 * passed directly.
 */
package com.obvabex.fotalib.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
    /**
     * A non-null filePath is used and fileName is ignored. Only when filePath is null is the
     * Context needed, and then the named asset is opened.
     */
    public static byte[] readFile(String filePath, Context mContext, String fileName) throws IOException {
        InputStream ins;
        if (filePath != null) {
            LogUtils.v("filePath"+filePath);
            File file = new File(filePath);
            ins =  new FileInputStream(file);
        } else {
            LogUtils.v("Assets"+fileName);
            ins = mContext.getAssets().open(fileName);// 从assets目录下读取
        }

        // The buffer length comes from available(), so an empty source yields a zero-length array.
        byte[] buff = new byte[ins.available()];
        ins.read(buff); // 读取文件中的内容到buff[]数组
        ins.close();
        return buff;
    }

    /**
     * With a null path the flag chooses the asset: true opens OTA.fot and false opens OTA1.fot.
     */
    public static byte[] readFile(String filePath, Context mContext, boolean isVersion) throws IOException {
        InputStream ins;
        if (filePath != null) {
            File file = new File(filePath);
            ins =  new FileInputStream(file);
        } else {
            if (isVersion){
                ins = mContext.getAssets().open("OTA.fot");// 从assets目录下读取
                LogUtils.v("version 07");
            }else {
                ins = mContext.getAssets().open("OTA1.fot");// 从assets目录下读取
                LogUtils.v("version 08");
            }
        }

        byte[] buff = new byte[ins.available()];
        ins.read(buff); // 读取文件中的内容到buff[]数组
        ins.close();
        return buff;
    }

    /**
     * The asset name is the index followed by ".fot", so index 3 opens "3.fot".
     */
    public static byte[] readFile(Context mContext, int  index) throws IOException {
        InputStream ins;
        ins = mContext.getAssets().open( index+".fot");// 从assets目录下读取
        LogUtils.v("version 07");

        byte[] buff = new byte[ins.available()];
        ins.read(buff); // 读取文件中的内容到buff[]数组
        ins.close();
        return buff;
    }

    /**
     * Works like the index overload, but the caller supplies the full asset name.
     */
    public static byte[] readFile(Context mContext, String  fileName) throws IOException {
        InputStream ins;
        ins = mContext.getAssets().open( fileName);// 从assets目录下读取
        LogUtils.v("version 07");

        byte[] buff = new byte[ins.available()];
        ins.read(buff); // 读取文件中的内容到buff[]数组
        ins.close();
        return buff;
    }

}
