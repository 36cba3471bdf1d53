/*
 * Hashes files and strings with MD5 into lowercase hex, copies a file or a stream into a target
 * file, and declares a native binary-patch call. Both hash methods share byteArrayToHex.
 * copy(File, File) opens the source and hands it to the stream overload, which closes it. Failures
 * are swallowed: the hash methods return null and the copy methods return false.
 */
package com.galrator.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * 文件工具类
 */
public class FileUtils {
    static {
        // Runs once when the class is first used; if the library cannot load, the pure-Java
        // helpers here become unusable too.
        System.loadLibrary("filetools");
    }

    /**
     * 获取指定文件的MD5值
     * @param file
     * @return
     */
    public static String fileMD5(File file){
        // Sets only the read chunk size; the digest is the same for any size.
        int bufferSize = 256*1024;//256KB的缓存
        FileInputStream fis = null;
        DigestInputStream dis = null;
        String result = null;
        try{
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            // DigestInputStream feeds every byte read into md5, so the empty loop body is enough
            // to hash the whole file.
            dis = new DigestInputStream(fis,md5);
            byte[] buffer = new byte[bufferSize];
            while(dis.read(buffer) > 0);
            // digest() finishes the hash and resets the MessageDigest.
            byte[] byteDigest = dis.getMessageDigest().digest();
            result = byteArrayToHex(byteDigest);
        }catch(Exception e){
        }finally{
            // dis or fis is still null when opening failed; the resulting exception falls into the
            // empty catch.
            try{
                dis.close();
            }catch(Exception e){}
            try{
                fis.close();
            }catch(Exception e){}
        }
        // Null when the file cannot be opened or read.
        return result;
    }

    /**
     * 获得字符串的MD5编码
     * @param info
     * @return
     */
    public static String MD5(String info){
        String result = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII text can hash differently
            // across platforms.
            byte[] srcBytes = info.getBytes();
            md5.update(srcBytes);
            byte[] resultBytes = md5.digest();
            result = byteArrayToHex(resultBytes);
        } catch (Exception e) {
        }
        // Null on any exception, including a null info.
        return result;
    }

    /**
     * 将byte[]数组转换为16进制字符串
     * @param byteArray
     * @return
     */
    private static String byteArrayToHex(byte[] byteArray) {
        String hex="";
        //遍历字节数组，每个字节转换成两位16进制字符拼接到结果中
        for (int n = 0; n < byteArray.length; n++) {
            // Masking with 0xFF maps the signed byte to 0..255: byte -1 gives "ff", and byte 10
            // gives "a", which is padded to "0a", so a 16-byte MD5 becomes 32 characters.
            String byteHex = (Integer.toHexString(byteArray[n] & 0XFF));
            if (byteHex.length() == 1){
                hex=hex+"0"+byteHex;
            }else {
                hex=hex+byteHex;
            }
        }
        // An empty array yields "".
        return hex;
    }

    /**
     * @param old     老文件
     * @param newFile 新文件
     * @param patch   补丁包
     * @return
     */
    public static final native boolean bspatch(String old, String newFile,
                                               String patch);
    /**
     * 文件拷贝
     * @param source
     * @param target
     * @return 是否拷贝成功
     */
    public static final boolean copy(File source, File target) {
        try {
            // A missing source is logged and false is returned without touching target.
            if (source.exists()) {
                // The stream overload takes ownership of this FileInputStream and closes it.
                return copy(new FileInputStream(source),target);
            } else {
                LogUtil.i("文件不存在:" + source.getAbsolutePath());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogUtil.i("文件不存在:" + source.getAbsolutePath());
        }
        return false;
    }

    /**
     * 文件拷贝
     * @param source
     * @param target
     * @return
     */
    public static final boolean copy(InputStream source, File target)  {
        boolean isSuccess = false;
        FileOutputStream output = null;
        // FileOutputStream creates target or truncates an existing one.
        try {
            // 开始拷贝文件
            output = new FileOutputStream(target);
            byte[] buf = new byte[1024 * 128];
            int len;
            while ((len = source.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
            // 关闭失败也视为拷贝失败
            output.close();
            // Nulling after an explicit close stops finally from closing it a second time.
            output = null;
            source.close();
            // The source stream is closed on every path, so callers must not reuse it.
            source = null;
            isSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(output != null){
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(source != null){
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }
}
