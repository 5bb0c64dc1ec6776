/*
 * Drives the SaveImage plugin's save call through the bridge and checks what reaches the media
 * store and the page. On Android 10 and later it checks Robolectric's recorded inserts and
 * updates: a pending row in Pictures/Weltebex, the bytes written to it, then the row marked not
 * pending. Failure cases use LegacyMediaStore, a provider registered by hand that can refuse a row
 * or a stream and keeps its rows in a map. Below Android 10 the SDK level is lowered, the user's
 * permission answer is played back, and the file is checked at the path its row names.
 */
package com.weltebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SaveImagePluginTest extends LaunchedAppTest {

    /**
     * The bytes sent as the picture; the first test checks that exactly these bytes come back from
     * the saved row.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13};

    private JSONObject save(String data, String fileName) throws Exception {
        return call("SaveImage", "save", new JSONObject().putOpt("data", data).putOpt("fileName", fileName));
    }

    /**
     * Asserts that the call failed and returns the message the plugin rejected it with.
     */
    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private ShadowContentResolver resolver() {
        return shadowOf(controller.get().getContentResolver());
    }

    private ContentValues inserted(int index) {
        return resolver().getInsertStatements().get(index).getContentValues();
    }

    @Test
    public void savesThePictureAsAPendingRowInTheAppsAlbum() throws Exception {
        // The space and the ! in the name come out as underscores, while the .PNG ending is kept
        // as given.
        JSONObject answer = save(Base64.encodeToString(PNG, Base64.DEFAULT), "my photo!.PNG");

        String uri = answer.getJSONObject("data").getString("uri");
        List<ShadowContentResolver.InsertStatement> inserts = resolver().getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues row = inserts.get(0).getContentValues();
        assertEquals("my_photo_.PNG", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/Weltebex", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(1, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));

        // The first update targets the returned row and sets IS_PENDING back to 0.
        ShadowContentResolver.UpdateStatement done = resolver().getUpdateStatements().get(0);
        assertEquals(uri, done.getUri().toString());
        assertEquals(0, (int) done.getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        try (InputStream in = controller.get().getContentResolver().openInputStream(Uri.parse(uri))) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
    }

    @Test
    public void namesTheFileAsAPng() throws Exception {
        save("iVBORw0KGgo=", null);
        save("iVBORw0KGgo=", "a.jpg");
        // With no name the file becomes image.png; a name without a .png ending gets one appended
        // rather than replaced, so a.jpg becomes a.jpg.png.
        assertEquals("image.png", inserted(0).getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("a.jpg.png", inserted(1).getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void rejectsMissingAndUnreadablePictures() throws Exception {
        assertEquals("No image to save", error(save(null, "a.png")));
        assertEquals("The picture could not be read", error(save("not base64!", "a.png")));
        // Neither rejection reaches the resolver, so the input is checked before any row is made.
        assertTrue(resolver().getInsertStatements().isEmpty());
    }

    @Test
    public void aFailedWriteLeavesNoRow() throws Exception {
        // Registering this provider for the media authority puts it in place of Robolectric's
        // default, so insert and openFile can be made to fail.
        LegacyMediaStore store = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        store.givesRow = false;
        assertEquals("Could not save the picture", error(save("iVBORw0KGgo=", "a.png")));
        store.givesRow = true;
        store.givesStream = false;
        assertEquals("Could not save the picture", error(save("iVBORw0KGgo=", "a.png")));
        // Both attempts called insert. The row from the second attempt, whose stream failed, was
        // deleted, which leaves the map empty.
        assertEquals(2, store.inserts);
        assertTrue(store.rows.isEmpty());
    }

    /** Below Android 10 the call asks for storage first, and the test answers as the user would. */
    private JSONObject saveBelowAndroid10(boolean granted) throws Exception {
        // Lowers SDK_INT to Android 9 so that the plugin takes its legacy, permission-checked
        // path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        save("iVBORw0KGgo=", "a.png");
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The grant is also set on the application, so later permission checks see it as well as
        // the result callback.
        if (granted) shadowOf(controller.get().getApplication()).grantPermissions(request.requestedPermissions);
        // Delivers the answer through the activity as the system would; answer() then runs the
        // call that was waiting on it.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return answer();
    }

    @Test
    public void belowAndroid10DeniedStorageRejects() throws Exception {
        LegacyMediaStore store = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        assertEquals("Allow storage access to save the picture", error(saveBelowAndroid10(false)));
        // A denial stops the call before any row is inserted.
        assertEquals(0, store.inserts);
    }

    @Test
    public void belowAndroid10GrantedStorageWritesToTheLegacyPath() throws Exception {
        LegacyMediaStore store = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        Uri uri = Uri.parse(saveBelowAndroid10(true).getJSONObject("data").getString("uri"));
        ContentValues row = store.rows.get(uri);
        String path = row.getAsString(MediaStore.Images.Media.DATA);
        // The legacy row names a real file in Pictures/Weltebex, named with digits, a dash and the
        // given name.
        assertTrue(path, path.matches(".*/Pictures/Weltebex/\\d+-a\\.png"));
        // These columns belong to the Android 10 path and must be absent here.
        assertFalse(row.containsKey(MediaStore.Images.Media.RELATIVE_PATH) || row.containsKey(MediaStore.Images.Media.IS_PENDING));
        // The file on disk holds exactly the decoded picture bytes.
        assertArrayEquals(Base64.decode("iVBORw0KGgo=", Base64.DEFAULT), Files.readAllBytes(new File(path).toPath()));
    }

    /** A media store as before Android 10, whose rows name their files; it can fail to give a row or a stream. */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Switches set by tests: false makes insert return null, or makes openFile throw.
         */
        boolean givesRow = true;
        boolean givesStream = true;
        /**
         * Counts every insert call, including refused ones, and also supplies the id of each new
         * row.
         */
        int inserts;
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserts++;
            if (!givesRow) return null;
            // Row ids follow the insert count, so the first row given has id 1 under the given
            // uri.
            Uri row = ContentUris.withAppendedId(uri, inserts);
            rows.put(row, values);
            return row;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!givesStream) throw new FileNotFoundException(uri.toString());
            // Opens for writing, creating it if needed, the file named in the row's DATA column,
            // as the old media store did.
            File file = new File(rows.get(uri).getAsString(MediaStore.Images.Media.DATA));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Reports 1 only if the row existed and was removed, otherwise 0.
            return rows.remove(uri) == null ? 0 : 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
