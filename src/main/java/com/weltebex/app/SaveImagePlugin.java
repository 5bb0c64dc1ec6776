/*
 * Saves a base64 PNG for a JavaScript caller through Android's MediaStore. save checks the input
 * and, below Android 10, the storage permission; if it is missing, Capacitor calls storageCallback
 * once the user answers. Both paths end in write, which cleans up the names, adds a MediaStore
 * entry, writes the bytes and then makes the file visible.
 */
package com.weltebex.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves a base64-encoded image into the public Pictures folder, in an album
 * named after the app. Android 10+ needs no storage permission; older
 * versions request WRITE_EXTERNAL_STORAGE through the standard Capacitor flow.
 */
@CapacitorPlugin(
    name = "SaveImage",
    permissions = {
        @Permission(strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }, alias = "storage"),
    }
)
public class SaveImagePlugin extends Plugin {

    @PluginMethod
    public void save(PluginCall call) {
        // Checked before the permission request, so a call without data never prompts the user.
        if (call.getString("data") == null) {
            call.reject("No image to save");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && getPermissionState("storage") != PermissionState.GRANTED) {
            // The callback name must match the storageCallback method exactly, or the call never
            // resumes.
            requestPermissionForAlias("storage", call, "storageCallback");
            return;
        }
        write(call);
    }

    @PermissionCallback
    private void storageCallback(PluginCall call) {
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            write(call);
        } else {
            call.reject("Allow storage access to save the picture");
        }
    }

    private void write(PluginCall call) {
        byte[] bytes;
        try {
            // Malformed base64 throws here and ends the call before any MediaStore entry exists.
            bytes = Base64.decode(call.getString("data"), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("The picture could not be read");
            return;
        }

        // Characters outside letters, digits, dot, underscore and hyphen become underscores, so
        // "my photo.jpg" becomes "my_photo.jpg.png".
        String fileName = call.getString("fileName", "image.png").replaceAll("[^A-Za-z0-9._-]", "_");
        if (!fileName.toLowerCase().endsWith(".png")) fileName += ".png";

        // The album keeps only letters, digits, spaces, underscores and hyphens; if nothing
        // remains it falls back to "Downloads".
        String album = getContext().getString(R.string.app_name).replaceAll("[^A-Za-z0-9 _-]", "").trim();
        if (album.isEmpty()) album = "Downloads";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + album);
            // IS_PENDING=1 hides the entry from other apps until it is cleared after the write.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album);
            if (!dir.exists() && !dir.mkdirs()) {
                call.reject("Could not save the picture");
                return;
            }
            // The millisecond timestamp prefix keeps repeated saves of the same name from
            // colliding on older versions.
            values.put(MediaStore.Images.Media.DATA, new File(dir, System.currentTimeMillis() + "-" + fileName).getAbsolutePath());
        }

        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            call.reject("Could not save the picture");
            return;
        }
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) throw new IOException("No output stream");
            out.write(bytes);
        } catch (IOException e) {
            // Deleting the entry after a failed write means no empty image is left behind.
            resolver.delete(uri, null, null);
            call.reject("Could not save the picture");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues done = new ContentValues();
            done.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
        }

        JSObject result = new JSObject();
        // The caller gets the content URI of the new image.
        result.put("uri", uri.toString());
        call.resolve(result);
    }
}
