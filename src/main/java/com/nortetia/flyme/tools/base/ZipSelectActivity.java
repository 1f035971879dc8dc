/*
 * Specialises the image-selection screen for zipped themes. Selectable items point at .zip files,
 * and each zip in the cache directory gets a .png preview beside it, read from the theme inside
 * it. Downloads, file names and local items are all mapped to the .zip extension, while
 * assignTargetFile regenerates the preview for the chosen key.
 */
package com.nortetia.flyme.tools.base;

import android.graphics.Bitmap;

import com.nortetia.flyme.common.alphabet.FileFilters;
import com.nortetia.flyme.common.utils.BitmapUtils;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.theme.ZipTheme;

import java.io.File;

import org.json.JSONObject;

public class ZipSelectActivity extends ImageSelectActivity
{

    @Override
    protected String getUrl(SelectItem item)
    {
        // The download address keeps its name with the extension swapped, e.g. a ".png" address
        // becomes ".zip".
        return FileUtils.replaceStringExtension(item.downloadUrl, ".zip");
    }

    @Override
    protected SelectItem createItem(File file)
    {
        // With no file a blank default item is returned. With a file, the item is made only if the
        // matching .zip exists; otherwise the result is null.
        SelectItem item = null;
        // init default item
        if(file != null)
        {
            file = FileUtils.replaceFileExtension(file, ".zip");
            if(file.exists())
            {
                item = new SelectItem();
                item.file = file;
            }
        }
        else item = new SelectItem();
        return item;
    }

    @Override
    protected SelectItem parseItem(JSONObject jsonObject)
    {
        // Nothing is read from the JSON, so every parsed item starts blank.
        return new SelectItem();
    }

    @Override
    protected void assignTargetFile(SelectItem item)
    {
        // The old preview is deleted first so prepareLocalDir rebuilds it from the current zip.
        // Then item.file is pointed at the zip.
        item.file = new File(cacheDir, item.key + ".png");
        if(item.file.exists())
            item.file.delete();
        prepareLocalDir(cacheDir);
        item.file = new File(cacheDir, item.key + ".zip");
    }

    @Override
    protected void prepareLocalDir(File cacheDir)
    {
        if(cacheDir != null && cacheDir.exists())
        {
            File[] files = cacheDir.listFiles(new FileFilters.ExtensionFilter(new String[]{".zip"}));
            if(files != null && files.length > 0)
            {
                for(File file : files)
                {
                    // 尝试读取预览图
                    File preview = FileUtils.replaceFileExtension(file, ".png");
                    // Previews already present are reused. For "a.zip", only a missing "a.png" is
                    // built from the theme.
                    if(!preview.exists())
                    {
                        try {
                            ZipTheme theme = new ZipTheme(ConstUtils.SYSTEM_UI_PACKAGE_NAME, getResources(), file);
                            Bitmap bitmap = theme.getPreview();
                            theme.close();
                            if(bitmap != null)
                                BitmapUtils.saveBitmap(bitmap, preview);
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected String getFileName(SelectItem item)
    {
        return item.key + ".zip";
    }
}
