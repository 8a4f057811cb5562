/*
 * Resolves storage locations under a "sdkhome" folder on external storage and creates missing
 * folders as they are requested. It also offers small text and JPEG file helpers that report
 * failure by returning false or null instead of throwing. The download-task methods build on these
 * helpers. Each URL gets its own folder under sdkhome/download, named by CommonUtils.md5Short,
 * which holds one JSON list file and one JSON info file per thread. saveTaskInfo writes an info
 * file, and saveTaskList writes the list. loadTaskList reads the list, follows each entry's "file"
 * path and rebuilds DownloadEntity objects from the same keys saveTaskInfo writes, while
 * deleteTask removes those files and the folder.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import com.melrolor.sdk.api.network.download.DownloadEntity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileStorage {

    /**
     * Returns the primary external storage root without checking its mount state; getErrorLogFile
     * and getStorageDir do that check themselves.
     */
    public static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * The mkdirs result is ignored, so the returned folder may not exist, for example without
     * storage permission. Null comes back only when the external root itself is null.
     */
    public static File getAppRootDir() {
        File externalDirFile = getExternalStorageDir();
        File appRootDir = null;
        if (externalDirFile != null) {
            appRootDir = new File(externalDirFile, "sdkhome");
            if (!appRootDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                appRootDir.mkdirs();
            }
        }
        return appRootDir;
    }

    /**
     * Same pattern one level down; null only when getAppRootDir gives null, and the APK and
     * task-folder methods below all depend on it.
     */
    public static File getDownloadDir() {
        File downloadDir = null;
        File appRootDir = getAppRootDir();
        if (appRootDir != null) {
            downloadDir = new File(appRootDir, "download");
            if (!downloadDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                downloadDir.mkdirs();
            }
        }
        return downloadDir;
    }

    /**
     * Built the same way as getDownloadDir.
     */
    public static File getLogDir() {
        File log = null;
        File appRootDir = getAppRootDir();
        if (appRootDir != null) {
            log = new File(appRootDir, "log");
            if (!log.exists()) {
                //noinspection ResultOfMethodCallIgnored
                log.mkdirs();
            }
        }
        return log;
    }

    /**
     * The base folder is chosen in falling order. The public external root is used when storage is
     * mounted or not removable, then the app's external files folder if that root is null, then
     * internal files storage. The sdkhome/log folders are made under the base, but log_error.log
     * is only named, not created.
     */
    public static File getErrorLogFile(Context ctx) {
        File file = null;
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            dir = Environment.getExternalStorageDirectory();
            if (dir == null && ctx != null) dir = ctx.getExternalFilesDir(null);
        }
        if (dir == null && ctx != null) dir = ctx.getFilesDir();
        if (dir != null) {
            File rootDir = new File(dir, "sdkhome");
            if (!rootDir.exists()) rootDir.mkdirs();
            File logDir = new File(rootDir, "log");
            if (!logDir.exists()) logDir.mkdirs();
            file = new File(logDir, "log_error.log");
        }
        return file;
    }

    /**
     * The app-specific external folder is chosen only when storage is both unmounted and
     * removable, and only that branch dereferences context; nothing is created here.
     */
    public static File getStorageDir(Context context) {
        return (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.isExternalStorageRemovable()) ? context.getExternalFilesDir(null) : Environment.getExternalStorageDirectory();
    }

    /**
     * A null or empty sub returns the base cache folder itself; otherwise the subfolder is created
     * if missing.
     */
    public static File getCacheSubDir(Context context, String sub) {
        File dir = context.getExternalCacheDir();
        if (dir == null) dir = context.getCacheDir();
        if (!TextUtils.isEmpty(sub)) {
            dir = new File(dir, sub);
            if (!dir.exists()) dir.mkdirs();
        }
        return dir;
    }

    /**
     * Downsamples to about size pixels wide, encodes as JPEG, lowers quality until the result fits
     * maxFileSize kilobytes, then writes targetFile. Returns its path, or null if writing fails.
     */
    public static String compressImageToFile(String imagePath, File targetFile, int size, int maxFileSize) {
        String path = null;
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;//只解析图片边沿，获取宽高
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight, so this pass
        // reads no pixels.
        BitmapFactory.decodeFile(imagePath, options);
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;
        // The height bound is the proportional height for the requested width. With size 100 on a
        // 1000x500 image, h = 100*500/1000 = 50.
        int h = (int) (size * originalHeight / (originalWidth * 1.0F));
        int w = size;
        // 缩放比,由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int scale = 1;
        // For 1000x500 with size 100, h=50 and scale=round(500/50)=10. For a 400x800 portrait with
        // size 100, h=200 and scale=round(400/100)=4. Images within w by h keep scale 1.
        if (originalWidth > w || originalHeight > h) {
            if (originalWidth > originalHeight) {
                scale = Math.round((float) originalHeight / h);
            } else {
                scale = Math.round((float) originalWidth / w);
            }
        }

        // BitmapFactory rounds inSampleSize down to a power of two, so scale 10 decodes at 1/8,
        // roughly 125 pixels wide.
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;//设为 false 读取图片
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int compress = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, compress, bos);
        byte[] bytes = bos.toByteArray();
        int fileLen = bytes.length;
        // Integer kilobytes: 1500 bytes counts as 1. Quality falls by 5 (100, 95 ... 5), then
        // clamps to 1; at 1 the loop stops even if still too large, with bos already holding that
        // encoding.
        while ((fileLen / 1024) > maxFileSize) {
            compress = Math.max(1, compress - 5);
            bos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, compress, bos);
            if (compress <= 1) {
                break;
            }
            bytes = bos.toByteArray();
            fileLen = bytes.length;
        }
        try {
            // The JPEG bytes already sit in bos, so pixel memory can be freed before the file
            // write.
            bitmap.recycle();
        } catch (Exception ae) {
            ae.printStackTrace();
        }
        BufferedOutputStream bof = null;
        try {
            // An existing target is replaced; path stays null unless every write step succeeds.
            if (targetFile.exists()) {
                targetFile.delete();
            }
            targetFile.createNewFile();
            bof = new BufferedOutputStream(new FileOutputStream(targetFile));
            bof.write(bos.toByteArray());
            bof.flush();
            path = targetFile.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bof != null) {
                try {
                    bof.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * Uses the platform default charset. Returns false for a null file or any IOException, and
     * true once the writer is flushed.
     */
    public static boolean writeStringToFile(String content, File file, boolean append) {
        boolean success = false;
        FileOutputStream fos = null;
        Writer outputStream = null;
        Writer bufferWriter = null;
        if (file != null) {
            try {
                fos = new FileOutputStream(file, append);
                outputStream = new OutputStreamWriter(fos);
                bufferWriter = new BufferedWriter(outputStream);
                bufferWriter.write(content);
                bufferWriter.flush();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each stream closes in its own try, so one close failure doesn't skip the rest or
                // change the result.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bufferWriter != null) {
                    try {
                        bufferWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return success;
    }

    /**
     * Lines are joined with line breaks between them (leading empty lines are dropped). A missing
     * file or a read error returns null.
     */
    public static String readFileToString(File file) {
        // A null file also gives null; an existing empty file gives an empty string.
        String content = null;
        if (file != null) {
            if (!file.exists())
                return null;
            FileInputStream fis = null;
            BufferedReader bufferReader = null;

            try {
                StringBuilder stringBuilder = new StringBuilder();
                fis = new FileInputStream(file);
                bufferReader = new BufferedReader(new InputStreamReader(fis));
                String line;
                while (true) {
                    line = bufferReader.readLine();
                    if (line == null) break;
                    // No separator is added while the builder is empty, so "a\nb\n" reads back as
                    // "a\nb".
                    if (stringBuilder.length() > 0) stringBuilder.append('\n');
                    stringBuilder.append(line);
                }
                content = stringBuilder.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException eO) {
                eO.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException eO) {
                        eO.printStackTrace();
                    }
                }
                if (bufferReader != null) {
                    try {
                        bufferReader.close();
                    } catch (IOException eO) {
                        eO.printStackTrace();
                    }
                }
            }
        }
        return content;
    }

    /**
     * Like writeStringToFile in append mode, but newLine adds the system line separator, so
     * repeated calls store one entry per line.
     */
    public static boolean appendLineToFile(String content, File file) {
        boolean success = false;
        FileOutputStream fos = null;
        Writer outputStream = null;
        BufferedWriter bufferedWriter = null;
        if (file != null) {
            try {
                fos = new FileOutputStream(file, true);
                outputStream = new OutputStreamWriter(fos);
                bufferedWriter = new BufferedWriter(outputStream);
                bufferedWriter.write(content);
                bufferedWriter.newLine();
                bufferedWriter.flush();
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bufferedWriter != null) {
                    try {
                        bufferedWriter.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return success;
    }

    /**
     * Falls back to <external cache>/download when sdkhome/download is unavailable. Null for an
     * empty URL or when both are missing; the APK itself isn't created.
     */
    public static File getApkFile(Context context, String url) {
        if (TextUtils.isEmpty(url)) return null;
        File downloadDir = getDownloadDir();
        if (downloadDir == null) {
            File dir = context.getExternalCacheDir();
            if (dir == null) return null;
            downloadDir = new File(dir, "download");
            if (!downloadDir.exists()) downloadDir.mkdirs();
        }
        return new File(downloadDir, CommonUtils.md5Short(url) + ".apk");
    }

    /**
     * Same name without the cache fallback, so without external storage this gives null where
     * getApkFile still names a file.
     */
    public static File getDownloadApkFile(String url) {
        File downloadDir = getDownloadDir();
        if (downloadDir != null && !TextUtils.isEmpty(url)) {
            return new File(downloadDir, CommonUtils.md5Short(url) + ".apk");
        }
        return null;
    }

    /**
     * Created on every call, so readTaskJson and deleteTask create the folder as a side effect.
     */
    public static File getTaskDir(String url) {
        File taskDir = null;
        File parent = getDownloadDir();
        if (parent != null && !TextUtils.isEmpty(url)) {
            taskDir = new File(parent, CommonUtils.md5Short(url));
            if (!taskDir.exists()) taskDir.mkdirs();
        }
        return taskDir;
    }

    /**
     * 保存下载任务信息
     *
     * @param array 下载任务列表
     */
    public static void saveTaskList(String url, JSONArray array) {
        // Overwrites the list file named like its folder, the exact file readTaskJson reads.
        File dir = getTaskDir(url);
        if (dir != null) {
            writeStringToFile(array.toString(), new File(dir, CommonUtils.md5Short(url)), false);
        }
    }

    /**
     * 保存下载实体
     */
    public static File saveTaskInfo(DownloadEntity entity) {
        // Null when the folder is missing, the write fails or building the JSON throws.
        File file = null;
        try {
            //保存下载任务详情
            JSONObject infoObject = new JSONObject();
            // loadTaskList reads every one of these keys with typed getters and fails on any
            // missing one.
            infoObject.put("apk_path", entity.getFilePath());
            infoObject.put("threadId", entity.getThreadId());
            infoObject.put("url", entity.getUrl());
            infoObject.put("contentLength", entity.getContentLength());
            infoObject.put("start", entity.getStart());
            infoObject.put("end", entity.getEnd());
            infoObject.put("progress", entity.getCompleted());
            File dir = getTaskDir(entity.getUrl());
            if (null != dir) {
                //写入文件
                File taskFile = new File(dir, CommonUtils.md5Short(entity.getUrl()) + entity.getThreadId());
                if (writeStringToFile(infoObject.toString(), taskFile, false)) {
                    file = taskFile;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 读取下载任务详情文件JSON字符串
     */
    public static String readTaskJson(String url) {
        final File dir = getTaskDir(url);
        return (dir == null) ? null : readFileToString(new File(dir, CommonUtils.md5Short(url)));
    }

    /**
     * 删除下载任务文件
     */
    public static void deleteTask(String url) {
        try {
            File dir = getTaskDir(url);
            if (dir != null) {
                String md5 = CommonUtils.md5Short(url);
                // File.delete removes a directory only once it is empty, so any other file left
                // inside keeps the folder.
                new File(dir, md5).delete();
                for (int i = 0; i < 3; i++) {
                    new File(dir, md5 + i).delete();
                }
                dir.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取下载详情列表
     *
     * @return 下载详情列表
     */
    public static ArrayList<DownloadEntity> loadTaskList(String url) {
        ArrayList<DownloadEntity> list;
        // Null when the list file is missing or empty.
        final String taskJ = readTaskJson(url);
        if (TextUtils.isEmpty(taskJ)) return null;
        try {
            list = new ArrayList<>();
            JSONArray array = new JSONArray(taskJ);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Entries whose info file is missing or empty are skipped rather than failing.
                String infoJson = readFileToString(new File(object.getString("file")));
                if (!TextUtils.isEmpty(infoJson)) {
                    JSONObject infoObject = new JSONObject(infoJson);
                    DownloadEntity entity = new DownloadEntity(
                            infoObject.getString("apk_path")
                            , infoObject.getString("url")
                            , infoObject.getLong("start")
                            , infoObject.getLong("end")
                            , infoObject.getInt("threadId")
                            , infoObject.getLong("progress")
                            , infoObject.getLong("contentLength")
                    );
                    list.add(entity);
                }
            }
            //校验下载项目数量
            if (list.size() != 3) return null;
        } catch (JSONException eO) {
            eO.printStackTrace();
            // Only malformed JSON or a missing key discards the task on disk.
            deleteTask(url);
            return null;
        }
        return list;
    }
}
