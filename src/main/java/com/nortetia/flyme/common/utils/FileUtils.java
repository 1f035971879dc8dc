package com.nortetia.flyme.common.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.nortetia.flyme.tools.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileUtils {
    /**
     * Also used to treat this app's own package as a system app in the PackageUtils listings.
     */
    public static String appDirName = MainActivity.packageName;
    public static String pngSuffix = ".png";
    public static File cachedDataDir = null;
    /**
     * Shared by preferences and private folders so their files are created readable by other
     * processes.
     */
    public static int fileMode = Context.MODE_WORLD_READABLE | Context.MODE_MULTI_PROCESS;
    
    public static File getIconFile(String app) {
        return new File(getAppDir("icons"), app + pngSuffix);
    }
    
    public static File getNotificationFile(String app) {
    	return new File(getAppDir("notification"), app + pngSuffix);
    }
    
    /**
     * Cuts at the last dot: "a.tar.gz" gives "a.tar", ".nomedia" gives an empty string, and a name
     * without a dot is returned as is.
     */
    public static String stripExtension (String str) {
        if (str == null) return null;
        if (str.length() > 0) {
	        int pos = str.lastIndexOf ('.');
	        if (pos > -1 && pos < str.length()) {
	            str = str.substring (0, pos);
	        }
        }
        return str;
    }
    
    /**
     * The file name must contain a dot, or substring throws. "icon.jpg" with "png" or ".png" gives
     * "icon.png" in the same folder.
     */
    public static File replaceFileExtension(File file, String ext) {
        String fileName = file.getName();
        
        if (!ext.startsWith(".")) {
            ext = "." + ext;
        }

        fileName = fileName.substring(0, fileName.lastIndexOf("."));
        fileName += ext;

        return new File(file.getParent(), fileName);
    }

    /**
     * Always uses the "app_" prefix, matching the layout of private folders made by getDir.
     */
    public static File getAppDir(String name) {
        return getExternalAppDir(name, true);
    }

    /**
     * Returns null on a read error and an empty list for an empty file.
     */
    public static List<String> readLines(File file) {
        List<String> readText = null;
        BufferedReader reader = null;

        try {
            readText = new ArrayList<String>();
            reader = new BufferedReader(new FileReader(file));
            String newLineStr = null;

            while ((newLineStr = reader.readLine()) != null) {
                readText.add(newLineStr);
            }

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            readText = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return readText;
    }

    /**
     * NEW_TASK is set because the package context used to start the activity is not an activity.
     * The folder is created first so the file manager can open it; every failure, including the
     * file manager not being installed, is only logged.
     */
    public static void openFileManager(final Context context, final String path) {
        try {
            context.getPackageManager().getPackageInfo("com.meizu.filemanager", 0);
            Context otherContext = context.createPackageContext("com.meizu.filemanager", Context.CONTEXT_IGNORE_SECURITY);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName(otherContext, "com.meizu.filemanager.managefile.FileManagerActivity");

            File pathFile = new File(path);
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }

            intent.putExtra("init_directory", path);
            otherContext.startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The "@" anchors the label to the start of the path: "存储盘/DCIM" becomes "<storage
     * root>/DCIM". This is the inverse of shortenStoragePath.
     */
    public static String expandStoragePath(String path) {
        String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        String fillPath = ("@" + path).replace("@存储盘/", storageRoot + "/");
        // A path without the label keeps its own form, without the anchor.
        return fillPath.startsWith("@") ? fillPath.substring(1) : fillPath;
    }

    /**
     * "<storage root>/DCIM" becomes "存储盘/DCIM"; only a root at the start of the path is replaced.
     */
    public static String shortenStoragePath(String path) {
        String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        String retPath = ("@" + path).replace("@" + storageRoot, "存储盘");
        return retPath.startsWith("@") ? retPath.substring(1) : retPath;
    }

    public static SharedPreferences getAppPreferences(Context context) {
        String filename = context.getPackageName() + ConstUtils.DEF_PREFERENCES;
        return context.getSharedPreferences(filename, fileMode);
    }

    public static File getPrefsDataDir() {
        String filePath = "data/"+ appDirName +"/" + ConstUtils.SHARED_PREFS;
        return new File(Environment.getDataDirectory(), filePath);
    }

    public static File getPrivateDir(Context context, String folderName) {
        return getPrivateDir(context, folderName, true);
    }

    public static File getPrivateDir(Context context, String folderName, boolean appPrefix) {
        return ensurePrivateDir(context, folderName, appPrefix, true);
    }

    /**
     * Without a context the path is built by hand; appPrefix adds the "app_" prefix that getDir
     * itself uses, so both branches can name the same folder. Permissions are set only when the
     * folder is created here, making it traversable by other users.
     */
    public static File ensurePrivateDir(Context context, String folderName, boolean appPrefix, boolean executable) {
        File dir;

        if (context != null) {
            dir = context.getDir(folderName, fileMode);
        } else {
            String filename = "data/"+ appDirName + (appPrefix ? "/app_" : "/") +folderName;
            dir = new File(Environment.getDataDirectory(), filename);
        }

        if (!dir.exists() && executable) {
            dir.mkdirs();
            dir.setExecutable(true, false);
            dir.setExecutable(true, false);
        }

        return dir;
    }

    public static File getNotificationBackground(Context context, boolean high) {
        return high
                ? new File(getExternalAppDir("notification", false), "notification_background_h.png")
                : new File(getExternalAppDir("notification", false), "notification_background.png");
    }

    public static File getOperatorIcon(String iconName) {
        if (iconName == null || iconName.length() == 0) {
            iconName = "operator.png";
        }

        return new File(getExternalAppDir("status_bar/operator", false), iconName);
    }

    public static File getExternalAppDir(String name, boolean appPrefix) {
        String fileName = "data/"+ appDirName + (appPrefix ? "/app_" : "/") + name;
        return new File(Environment.getExternalStorageDirectory(), fileName);
    }

    /**
     * The blurred variant is a hidden "."-prefixed file, generated once from the plain background
     * at 128x128 and only when force is set; otherwise the returned file may not exist yet.
     */
    public static File getBackgroundFile(String packagename, boolean blur, boolean force) {
        File blurFile = null;
        File backgroundFile = new File(getAppDir("background"), packagename + pngSuffix);

        if (blur) {
            // 带模糊的背景
            blurFile = new File(getAppDir("background"), "." + packagename + pngSuffix);
            if(backgroundFile.exists() && !blurFile.exists() && force) {
                BitmapUtils.saveBitmap(BitmapUtils.decodeSampledBitmap(backgroundFile, 128, 128), blurFile);
            }
        } else {
            blurFile = backgroundFile;
        }

        return blurFile;
    }

    public static String readFileToString(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return readStreamToString(in);
        } finally {
            in.close();
        }
    }

    /**
     * The bytes are read in 4096-byte chunks and decoded once, as a whole, with the platform
     * default charset, so a character split between two chunks stays whole.
     */
    public static String readStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1;) {
            out.write(b, 0, n);
        }
        return out.toString();
    }

    public static String replaceStringExtension(String fileName, String ext) {
        if (!ext.startsWith(".")) {
            ext = "." + ext;
        }

        fileName = fileName.substring(0, fileName.lastIndexOf("."));
        fileName += ext;

        return fileName;
    }

    public static void copyFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        copyStreamToFile(in, target);
    }

    /**
     * A target file with the same length as its source counts as up to date and is not copied.
     * When recursive, target entries missing from source are deleted; subfolders are not descended
     * into. If source is gone, target is deleted, which File.delete only does for a file or an
     * empty folder.
     */
    public static void syncDirectory(File source, File target, FilenameFilter filter, boolean recursive, boolean updatePermissions) {
        if (source == null || target == null) {
            return;
        }

        if(source.exists()) {
            if(!target.exists()) {
                target.mkdirs();
            }

            if (updatePermissions) {
                target.setReadable(true, false);
                target.setExecutable(true, false);
            }

            File[] sourceFiles = source.listFiles(filter);
            for(File sourceFile:sourceFiles) {
                File targetFile = new File(target, sourceFile.getName());
                if(targetFile.exists() && targetFile.length() == sourceFile.length()) {
                    continue;
                }

                try {
                    FileUtils.copyFile(sourceFile, targetFile);
                    if (updatePermissions) {
                        targetFile.setReadable(true, false);
                        targetFile.setExecutable(true, false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(recursive) {
                File[] targetFiles = target.listFiles(filter);
                for(File targetFile:targetFiles) {
                    File sourceFile = new File(source, targetFile.getName());
                    if(!sourceFile.exists()) {
                        targetFile.delete();
                    }else if (updatePermissions) {
                        targetFile.setReadable(true, false);
                        targetFile.setExecutable(true, false);
                    }
                }
            }
        } else if(target.exists()) {
            target.delete();
        }
    }
    
    /**
     * File.delete removes only files and empty folders, so deleteIfExist leaves a non-empty target
     * in place. Folder permissions are set only when mkdirs creates the folder; nested folders are
     * copied without deleting anything.
     */
    public static void copyDirectory(File source, File target, boolean deleteIfExist, boolean updatePermissions) {
        if(target.exists() &&  deleteIfExist) {
            target.delete();
        }

        if (target.mkdirs() && updatePermissions) {
            target.setReadable(true, false);
            target.setExecutable(true, false);
        }

        if(source.exists()) {
            File[] files = source.listFiles();
            if (files != null && files.length > 0) {
                for (File file:files) {
                    File targetFile = new File(target, file.getName());
                    if (file.isFile()) {
                        try {
                            FileUtils.copyFile(file, targetFile);
                            if (updatePermissions) {
                                targetFile.setReadable(true, false);
                                targetFile.setExecutable(true, false);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        copyDirectory(file, targetFile, false, updatePermissions);
                    }
                }
            }
        }
    }
    
    /**
     * Truncates the file and ends every line, the last one included, with a newline.
     */
    public static void writeLines(File path, Iterable<String> lines) {
        try {
        	BufferedWriter fw = new BufferedWriter(new FileWriter(path, false));
        	Iterator<String> it = lines.iterator();
        	while(it.hasNext()) {
        		fw.write(it.next() + "\n");
        	}
        	
            fw.flush();
            fw.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
    }

    public static void writeString(File path, String content) {
        try {
            BufferedWriter fw = new BufferedWriter(new FileWriter(path, false));
            fw.write(content);

            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When recursive, every ancestor up to the root is made executable for all users so the path
     * can be traversed.
     */
    public static void ensureDirectory(File file, boolean recursive) {
        if (!file.exists()) {
            file.mkdirs();
        }

        if (recursive) {
            while (file != null) {
                file.setExecutable(true, false);
                file = file.getParentFile();
            }
        }
    }

    public static void writeArrayLines(File path, String[] lines) {
        try {
            BufferedWriter fw = new BufferedWriter(new FileWriter(path, false));
            for(String line: lines) {
                fw.write(line +"\n");
            }
            
            fw.flush();
            fw.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
    }

    /**
     * Both streams are closed by copyStream.
     */
    public static void copyStreamToFile(InputStream fromStream, File toFile) throws FileNotFoundException {
        if (!toFile.getParentFile().exists()) {
            toFile.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(toFile);
        copyStream(fromStream, out);
    }

    /**
     * Closes both streams on success. Any failure, checked ones included, is rethrown unwrapped
     * through sneakyThrow, so copyFile callers still see an IOException.
     */
    public static void copyStream(InputStream fromStream, OutputStream toStream) {
        try {
            BufferedInputStream inputStream = new BufferedInputStream(fromStream);
            BufferedOutputStream outputStream = new BufferedOutputStream(toStream);

            byte[] buffer = new byte[5*1024];

            while (true) {
                int bytes = inputStream.read(buffer);

                if (bytes == -1) {
                    break;
                }

                outputStream.write(buffer, 0, bytes);
            }

            outputStream.flush();

            inputStream.close();
            outputStream.close();

            toStream.close();

            fromStream.close();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unused")
	public static boolean redirectPreferencesDir(Context context, File dir) {
        try {
            Field mBaseField = ContextWrapper.class.getDeclaredField("mBase");
            mBaseField.setAccessible(true);
            Object baseContext = mBaseField.get(context);
            Field mPreferencesDirField = baseContext.getClass().getDeclaredField("mPreferencesDir");
            mPreferencesDirField.setAccessible(true);
            
            if(cachedDataDir == null) {
                cachedDataDir = (File)mPreferencesDirField.get(baseContext);	
            }
                        
            FileUtils.ensureDirectory(dir, true);
            mPreferencesDirField.set(baseContext, dir);

            return true;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        
        return false;
    }

    /**
     * Without a package name this is the app's own preferences folder; otherwise it is the folder
     * for that package under APPS_PREFS.
     */
    public static File getPackageDataFile(String packageName) {
        String filePath = "data/"+ appDirName;
        if(StringUtils.isNotEmpty(packageName)) {
            filePath += "/"+ ConstUtils.APPS_PREFS +"/"+ packageName +"/" + ConstUtils.SHARED_PREFS;
        } else {
            filePath += "/"+ ConstUtils.SHARED_PREFS;
        }

        return new File(Environment.getDataDirectory(), filePath);
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
