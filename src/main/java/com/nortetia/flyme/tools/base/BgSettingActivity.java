/*
 * Lets the user pick, optionally crop, and dim a background image for portrait or landscape.
 * Subclasses supply the target file for each orientation and the preference key that holds the
 * opacity. A picked image goes through request 1 to a crop-or-copy dialog: cropping hands off to a
 * system crop activity that writes straight into the target file (request 2), while copying
 * streams the picked content into that file. Both paths end by reloading the preview from disk.
 * The seek bar works in 0–100 while the stored value is 0–255.
 */
package com.nortetia.flyme.tools.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class BgSettingActivity extends BaseActivity {

    private ImageButton addImageButton;
    private ImageView previewView;
    private SeekBar alphaSeekBar;
    /**
     * Target image for the current orientation, reassigned by refreshPreview and written by both
     * the crop activity and the stream copy.
     */
    private File bgFile = null;
    /**
     * Selects which file getBackgroundFile returns and swaps the crop aspect. It starts in
     * portrait and is flipped only by the rotation menu item.
     */
    private boolean landscape = false;
    private SharedPreferences prefs;
    private String prefKey;

    /**
     * Returns the file holding the background for the given orientation. refreshPreview creates
     * its parent directory if needed.
     */
    protected abstract File getBackgroundFile(boolean landscape);

    protected abstract String getPrefKey();

    private void pickImage() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1 is matched in onActivityResult, which follows up with the crop-or-copy
        // dialog.
        startActivityForResult(i, 1);
    }

    private void applyBackground() {
        addImageButton.setVisibility(View.GONE);
        // Reads the file from disk each time, so a freshly copied or cropped image replaces what
        // was shown.
        Drawable background = BitmapDrawable.createFromPath(bgFile.getAbsolutePath());
        previewView.setImageDrawable(background);
        // Scales the 0–100 seek bar value to 0–255 alpha; for example, progress 40 gives 40.0 /
        // 100 × 255 = 102.0, stored as 102. The cast to double makes the division fractional
        // instead of truncating to 0.
        previewView.setImageAlpha((int) ((double) alphaSeekBar.getProgress() / 100 * 255));
    }

    private void refreshPreview() {
        bgFile = getBackgroundFile(landscape);
        // Creating the parent directories first gives the crop output or stream copy a place to
        // write.
        bgFile.getParentFile().mkdirs();
        if (bgFile.exists()) {
            addImageButton.setVisibility(View.GONE);
            Drawable background = BitmapDrawable.createFromPath(bgFile.getAbsolutePath());
            previewView.setImageDrawable(background);
        } else {
            // With no file for this orientation, the add button returns and the preview is
            // cleared, so the other orientation's image does not linger.
            addImageButton.setVisibility(View.VISIBLE);
            previewView.setImageDrawable(null);
        }
    }

    /**
     * Asks the system crop activity to scale the image to the given aspect and write it as a JPEG
     * directly into bgFile (EXTRA_OUTPUT with return-data false). The result returns under the
     * given code, which the one caller passes as 2.
     */
    private void startCrop(Uri uri, int width, int height
            , int code) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // The aspect is the raw pixel size of the screen, so the crop keeps the screen's
        // proportions.
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(bgFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, code);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Results other than RESULT_OK, such as a cancelled chooser, leave bgFile and the preview
        // untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // 裁图
                    final Uri uri = data.getData();
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.cut_out_pictures);
                    builder.setMessage(R.string.are_you_sure);
                    builder.setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DisplayMetrics dm = getResources().getDisplayMetrics();
                                    // In landscape the display dimensions are swapped; for
                                    // example, 1080×1920 metrics become a 1920:1080 crop.
                                    int width = landscape ? dm.heightPixels : dm.widthPixels;
                                    int height = landscape ? dm.widthPixels : dm.heightPixels;
                                    startCrop(uri, width, height, 2);
                                }
                            });

                    builder.setNegativeButton(android.R.string.no,

                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Uses the picked image uncropped by copying its stream
                                        // into bgFile. On an IO error the exception is only logged
                                        // and applyBackground is skipped, so the preview stays as
                                        // it was.
                                        FileUtils.copyStreamToFile(
                                                getContentResolver().openInputStream(uri), bgFile);
                                        applyBackground();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                    builder.show();
                    break;

                case 2:
                    // 修改
                    applyBackground();
                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.background_setting);
        previewView = (ImageView) findViewById(R.id.picture);
        addImageButton = (ImageButton) findViewById(R.id.add_image);
        alphaSeekBar = (SeekBar) findViewById(R.id.bg_transparency);
        prefs = FileUtils.getAppPreferences(this);
        prefKey = getPrefKey();

        // The stored alpha is 0–255 and defaults to fully opaque 255. It is scaled back to 0–100
        // for the seek bar; for example, 102 gives 0.4 × 100 = 40.
        int alpha = prefs.getInt(prefKey, 255);
        previewView.setImageAlpha(alpha);
        alphaSeekBar.setProgress((int) ((alpha / 255.0) * 100));
        // Must run after the views are looked up, because it toggles the add button and sets the
        // preview image.
        refreshPreview();

        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress changes are ignored. Alpha is previewed live during a drag
                // and saved only when the drag ends.
                if (fromUser) {
                    previewView.setImageAlpha((int) ((progress / 100.0) * 255));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves the same 0–255 conversion as the live preview, once per drag rather than
                // at every step.
                int alpha = (int) ((seekBar.getProgress() / 100.0) * 255);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(prefKey, alpha);
                editor.apply();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rotation_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_image:
                pickImage();
                break;
            case R.id.delete_image:
                // The preview is cleared only when the file was actually deleted.
                if (bgFile.delete()) {
                    addImageButton.setVisibility(View.VISIBLE);
                    previewView.setImageDrawable(null);
                }
                break;
            case R.id.screen_direction:
                // Switches bgFile to the other orientation's file and updates the icon to match.
                // Both orientations share one stored alpha.
                landscape = !landscape;
                item.setIcon(landscape
                        ? R.drawable.ic_btn_horizontal
                        : R.drawable.ic_btn_vertical);
                refreshPreview();
                break;
        }

        return false;
    }
}
