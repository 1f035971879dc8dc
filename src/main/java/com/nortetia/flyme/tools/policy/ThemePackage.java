/*
 * Edits the descriptor inside a theme zip so that each part line carries a color. applyDescriptor
 * reads desc.txt and leaves the archive as it is when the text already contains '#'. Otherwise it
 * takes a color from an image in the archive and rewrites each line starting with 'p' or 'c' to
 * carry it. The new desc.txt replaces the old entry by way of a copy in the cache directory.
 */
package com.nortetia.flyme.tools.policy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nortetia.flyme.common.utils.ColorUtils;
import com.nortetia.flyme.common.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ThemePackage {
    private File zipFile;
    private Context context;

    public ThemePackage(Context context, File file) {
        zipFile = file;
        this.context = context;
    }

    /**
     * Returns true whenever desc.txt exists, whether or not it was rewritten. Returns false when
     * the entry is missing or when reading or writing the zip fails.
     */
    public boolean applyDescriptor() {
        try {
            ZipFile zip = new ZipFile(zipFile);
            FileHeader header = zip.getFileHeader("desc.txt");
            if (header != null) {
                InputStream is = zip.getInputStream(header);
                String desc = FileUtils.readStreamToString(is);
                is.close();
                boolean hasColor = desc.contains("#");
                // Fallback color, used when no image entry is found or the first one cannot be
                // decoded.
                String color = "#000000";
                if (!hasColor) {
                    // take the color from the top-left pixel of the first image in the package
                    List<FileHeader> fileHeaderList = zip.getFileHeaders();
                    for (int i = 0, I = fileHeaderList.size(); i < I; i++) {
                        FileHeader entry = fileHeaderList.get(i);
                        if (entry.isDirectory()) {
                            continue;
                        }
                        String lowerName = entry.getFileName().toLowerCase();
                        if (lowerName.endsWith(".png") ||
                                lowerName.endsWith("jpg") ||
                                lowerName.endsWith("bmp")) {

                            InputStream imageStream = zip.getInputStream(entry);
                            Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                            if (bitmap != null) {
                                int px = bitmap.getPixel(0, 0);
                                color = ColorUtils.colorToHex(px, false);
                            }
                            // The search stops at the first image-named entry even when decoding
                            // fails, which leaves the fallback color.
                            break;
                        }
                    }
                } else {
                    hasColor = true;
                }

                if (!hasColor) {
                    // Splits on LF or CRLF; empty lines are dropped, and every kept line ends with
                    // CRLF.
                    String[] lines = desc.split("[\r]?\n");
                    String newDesc = "";
                    String prefix;
                    for (String line : lines) {
                        if (line.length() > 0) {
                            prefix = line.substring(0, 1);
                            if (prefix.equals("p")
                                    || prefix.equals("c")) {
                                // Example with the fallback color: "p 0 0 a" becomes "c 0 0 a
                                // #000000". Lines starting with any other letter are copied
                                // unchanged.
                                newDesc += "c" + line.substring(1) + " " + color + "\r\n";
                            } else {
                                newDesc += line + "\r\n";
                            }
                        }
                    }
                    // zip4j adds files from disk, so the new text is first written to the cache
                    // directory under the same name.
                    FileUtils.writeString(new File(context.getCacheDir(), "desc.txt"), newDesc);
                    // The old entry is removed first, so the archive ends up with a single
                    // desc.txt.
                    zip.removeFile(header);
                    ZipParameters parameters = new ZipParameters();
                    parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_FASTEST);
                    // COMP_STORE stores the entry without compression.
                    parameters.setCompressionMethod(Zip4jConstants.COMP_STORE);
                    parameters.setFileNameInZip("desc.txt");
                    zip.addFile(new File(context.getCacheDir(), "desc.txt"), parameters);
                }
                return true;

            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ZipException e1) {
            e1.printStackTrace();
        }
        return false;
    }
}
