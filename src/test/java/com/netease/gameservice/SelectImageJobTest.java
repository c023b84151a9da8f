/*
 * Drives the picture chooser in Robolectric against a media store built from files the test writes
 * to external storage. picture copies one bundled PNG into a folder and, when asked, records its
 * path and mime type in media. MediaStoreRows answers the content resolver from that list. seed
 * mounts storage, registers the provider and empties the static selection list before each test.
 * Each test then starts SelectImageActivity through AppHost and checks the grid, the folder list,
 * the ten-picture cap and the done button against the files it wrote.
 */
package com.netease.gameservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gameservice.ui.activity.SelectImageActivity;
import com.netease.gameservice.ui.widget.SelectImageAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Choosing pictures for a forum post: the folders, the grid, up to ten chosen. */
@RunWith(RobolectricTestRunner.class)
public class SelectImageJobTest {
    /**
     * Only files added with inMediaStore land here, so a file left out of the store is still on
     * disk but never comes back from a query; the list's size also sets each new file's modified
     * time.
     */
    private final List<String[]> media = new ArrayList<String[]>(); // path, mime type, by date

    /** The device's media store, as Android answers MediaStore.Images queries on mime types. */
    private class MediaStoreRows extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Uri, projection, selection and sort order are ignored. With null args every row comes
         * back; otherwise a row is kept only when its mime type equals one of the args. So a query
         * for image/jpeg and image/png leaves out an image/gif row.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE});
            for (String[] row : media) {
                if (args == null || Arrays.asList(args).contains(row[1])) {
                    rows.addRow(row);
                }
            }
            return rows;
        }
        /**
         * The chooser only reads the store, so the write and type operations return empty results.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A copy of a 64x64 PNG at dir/name on external storage, in the media store if inMediaStore. */
    String picture(String dir, String name, String mime, boolean inMediaStore) throws IOException {
        // The root resolves only because seed marks external storage as mounted before any picture
        // is written.
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        folder.mkdirs();
        File file = new File(folder, name);
        // Every picture has the same bytes, so folder and file names are all that tell them apart.
        InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open("sticker/ajmd/ajmd001.png");
        FileOutputStream out = new FileOutputStream(file);
        byte[] buf = new byte[4096];
        // Copies in 4096-byte chunks and stops once read returns 0 or -1 at the end of the asset.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        // The time comes from the list size before this file is added: the first picture gets
        // 1,000,000 ms and the second 2,000,000. A file kept out of the store does not grow the
        // list, so the next file shares its time. In the folder test, c.jpeg and d.JPG both get
        // 3,000,000.
        file.setLastModified(1000000L * (media.size() + 1));
        if (inMediaStore) {
            media.add(new String[] {file.getPath(), mime});
        }
        return file.getPath();
    }

    @Before
    public void seed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering under MediaStore.AUTHORITY routes the activity's MediaStore.Images queries
        // to MediaStoreRows instead of an empty store.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreRows());
        // The selection list is static, so pictures chosen in one test would otherwise still count
        // toward the cap in the next.
        SelectImageAdapter.mSelectedImageList.clear();
    }

    @Test
    public void aUserChoosesUpToTenPicturesAndAFolder() throws IOException {
        // Writes 8 camera pictures and then 3 screenshots, 11 in all. shot keeps S_2, the last
        // written and therefore the newest.
        for (int i = 0; i < 8; i++) {
            picture("DCIM/Camera", "IMG_" + i + ".jpg", "image/jpeg", true);
        }
        String shot = null;
        for (int i = 0; i < 3; i++) {
            shot = picture("Pictures/Screenshots", "S_" + i + ".png", "image/png", true);
        }
        AppHost host = new AppHost();
        host.start(new Intent(host.getApp(), SelectImageActivity.class));
        GridView grid = (GridView) host.find("id_gridView");
        assertEquals(12, grid.getCount()); // the camera tile, then 11 pictures

        // Position 0 is the camera tile, so positions 1 to 11 tap every picture once; the eleventh
        // tap is refused at the cap of ten.
        for (int position = 1; position <= 11; position++) {
            grid.getAdapter().getView(position, null, grid).findViewById(R.id.id_item_image).performClick();
        }
        host.run(500);
        assertEquals(10, SelectImageAdapter.mSelectedImageList.size());
        TextView tip = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.content_textview);
        assertEquals("最多只能选取10张", tip.getText().toString());
        assertEquals("完成(10)", ((Button) host.find("done_button")).getText().toString());

        // a tap on the title lists the folders; choosing one shows its pictures
        host.click("titlebar_title_layout");
        host.click("Screenshots");
        assertEquals("Screenshots", ((TextView) host.find("titlebar_title")).getText().toString());
        grid = (GridView) host.find("id_gridView");
        // The Screenshots folder holds 3 pictures, plus the camera tile that still leads the grid.
        assertEquals(4, grid.getCount());
        assertEquals(shot, grid.getAdapter().getItem(1)); // newest first

        host.click("done_button");
        // Done closes the chooser, so either nothing is current or the chooser is finishing.
        assertTrue(host.current() == null || host.current().isFinishing());
        // Closing keeps the ten chosen paths in the static list for whatever screen opened the
        // chooser.
        assertEquals(10, SelectImageAdapter.mSelectedImageList.size());
    }

    @Test
    public void foldersGroupTheirPicturesOnDiskUnderAllPicturesWithTheFirstFoundAsCover() throws IOException {
        // a.jpg is written first in Camera, so it is that folder's cover and also the cover of the
        // all-pictures entry.
        String cover = picture("DCIM/Camera", "a.jpg", "image/jpeg", true);
        picture("DCIM/Camera", "b.png", "image/png", true);
        picture("DCIM/Camera", "c.jpeg", "image/jpeg", false); // on disk, not yet in the store
        picture("DCIM/Camera", "d.JPG", "image/jpeg", true);   // the name filter wants lower case
        picture("DCIM/Camera", "e.gif", "image/gif", true);    // neither JPEG nor PNG
        String other = picture("Download", "f.png", "image/png", true);

        AppHost host = new AppHost();
        host.start(new Intent(host.getApp(), SelectImageActivity.class));
        ListView dirs = (ListView) host.current().findViewById(R.id.dir_listview);
        // Counts follow the files on disk, not the store rows. Camera's 3 are a.jpg, b.png and
        // c.jpeg: d.JPG has an upper-case extension and e.gif is a GIF. With Download's f.png, all
        // pictures come to 4.
        String[][] expected = {{"全部图片", "(4)", cover}, {"Camera", "(3)", cover}, {"Download", "(1)", other}};
        assertEquals(expected.length, dirs.getCount());
        for (int i = 0; i < expected.length; i++) {
            com.netease.gameservice.model.ImageFolder folder =
                    (com.netease.gameservice.model.ImageFolder) dirs.getAdapter().getItem(i);
            assertEquals(expected[i][0], folder.getName());
            assertEquals(expected[i][1], "(" + folder.getCount() + ")");
            assertEquals(expected[i][2], folder.getFirstImagePath());
        }
        // The 4 pictures of the all-pictures entry, plus the camera tile.
        assertEquals(5, ((GridView) host.find("id_gridView")).getCount());
    }
}
