package com.netease.gameservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * Does the host's part for the app under Robolectric, as a phone would: the manifest's Application,
 * the launcher activity, each activity and service the app starts, the manifest's permissions, the
 * external storage mounted (with -Dpictures=DIR, DIR's pictures as the gallery, which answers a pick,
 * and a cropper for the picture picked), and the main looper run in step with the clock. The launcher
 * and the tests drive the app through it.
 */
public class AppHost {
    /**
     * Shared by every AppHost, so there is one server per JVM.
     */
    private static StandInServer server;
    /** The services of the app as the last AppHost ran it; a new AppHost is a new process, so they end. */
    private static final List<ServiceController<? extends Service>> running =
            new ArrayList<ServiceController<? extends Service>>();

    /**
     * Robolectric's application for the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The front is the top; current() is the top's activity.
     */
    private final Deque<Entry> stack = new ArrayDeque<Entry>();
    private final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Null without -Dpictures; pick() then answers false.
     */
    private Gallery gallery;
    /** The last request to an app outside this one (the gallery, say), the activity that waits on it, and the picture last picked. */
    private ShadowActivity.IntentForResult outside;
    private Activity waiting;
    private Uri picked;

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        /**
         * Below 0 when the activity was not started for a result; finishTop then delivers nothing.
         */
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * The device's gallery: MediaStore.Images rows (id, path, mime type) of the JPEG and PNG files of a folder,
     * oldest first, numbered from 1 in that order; a row's content URI (the images' URI and its id) opens its file.
     */
    private static class Gallery extends ContentProvider {
        private final File dir;

        Gallery(File dir) {
            this.dir = dir;
        }

        public boolean onCreate() { return true; }

        private static String mime(File f) {
            // Locale.ROOT keeps the lower-casing independent of the default locale.
            String name = f.getName().toLowerCase(java.util.Locale.ROOT);
            return name.endsWith(".png") ? "image/png"
                    : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : null;
        }

        /** The pictures, oldest first. */
        List<File> pictures() {
            List<File> pictures = new ArrayList<File>();
            File[] files = dir.listFiles();
            // listFiles gives null when the folder is missing or is not a directory.
            if (files == null) {
                return pictures;
            }
            // Ids are positions in this order, so touching or adding a file renumbers the URIs
            // that follow it.
            java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File f : files) {
                if (mime(f) != null && f.isFile()) {
                    pictures.add(f);
                }
            }
            return pictures;
        }

        /** The picture a row's content URI names, or null. */
        File file(Uri uri) {
            List<File> pictures = pictures();
            for (int i = 0; i < pictures.size(); i++) {
                if (uri.equals(uri(i))) {
                    return pictures.get(i);
                }
            }
            return null;
        }

        /** The content URI of the picture at i of pictures(). */
        static Uri uri(int i) {
            // Ids start at 1: picture 0 is the images' URI with /1 appended.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1);
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_MODIFIED});
            List<File> pictures = pictures();
            // A URI ending in digits names one row. A null segment becomes "null", which is not
            // digits.
            boolean oneRow = String.valueOf(uri.getLastPathSegment()).matches("\\d+"); // a row's URI
            for (int i = 0; i < pictures.size(); i++) {
                File f = pictures.get(i);
                // The selection args are taken as MIME types and the selection itself is ignored.
                // With {"image/png"} only PNGs come back, and each keeps its id.
                if ((args == null || java.util.Arrays.asList(args).contains(mime(f))) && (!oneRow || uri.equals(uri(i)))) {
                    // DATE_MODIFIED is in seconds; lastModified is in milliseconds.
                    rows.addRow(new Object[] {i + 1, f.getAbsolutePath(), mime(f), f.lastModified() / 1000});
                }
            }
            return rows;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File f = file(uri);
            if (f == null) {
                throw new FileNotFoundException(uri.toString());
            }
            // Always read-only, whatever mode is asked.
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The gallery is read-only: no inserts, deletes or updates.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Starts the stand-in server (once per JVM); the hosts file given to the JVM points the app's hosts at it. */
    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                // Port 80 and a data path relative to the working directory.
                server = StandInServer.start(80, java.nio.file.Paths.get("stubs/data/standin.json"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return server;
    }

    public AppHost() {
        server();
        // Services of the previous host end, as a new process would end them.
        for (ServiceController<? extends Service> sc : running) {
            sc.destroy();
        }
        running.clear();
        // frames come as the clock moves (else an endless animation keeps the looper busy at one instant)
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (System.getProperty("pictures") != null) {
            gallery = new Gallery(new File(System.getProperty("pictures")));
            ProviderInfo provider = new ProviderInfo();
            provider.authority = MediaStore.AUTHORITY;
            gallery.attachInfo(app, provider); // a provider has its context, with which it opens files
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
        }
        try {
            // Grants every permission the manifest requests, so the app's permission checks pass.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public Application getApp() {
        return app;
    }

    /** Starts the manifest's launcher activity and runs until the screen settles. */
    public Activity launch() {
        // Falls back to resolving MAIN/LAUNCHER when the package manager has no launch intent.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(app, ri.activityInfo.name);
        }
        return start(intent);
    }

    /** Starts one activity with the given intent, as Android would, and settles. */
    public Activity start(Intent intent) {
        // -1: no caller waits on a result.
        open(intent, -1);
        settle();
        return current();
    }

    public Activity current() {
        Entry top = stack.peek();
        return top == null ? null : top.controller.get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null || ri.activityInfo == null) {
                // Intents that resolve to nothing are logged and dropped.
                System.out.println("(no activity for " + intent + ")");
                return;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            intent = new Intent(intent).setComponent(cn);
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
        } catch (ClassNotFoundException e) {
            System.out.println("(not an activity of this app: " + cn + ")");
            return;
        }
        Entry top = stack.peek();
        // The same order as a phone: the old activity pauses, the new one is created and resumed,
        // then the old one stops. A finishing top is left for finishTop.
        if (top != null && !top.controller.get().isFinishing()) {
            top.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        if (top != null && !top.controller.get().isFinishing()) {
            top.controller.stop();
        }
        stack.push(new Entry(controller, intent, requestCode));
    }

    /** One pass of the host's work: started activities and services, finished activities. Returns true if anything changed. */
    private boolean hostWork() {
        boolean changed = false;
        Intent started;
        // Drains every service start before the activity starts.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            startService(started);
            changed = true;
        }
        Activity cur = current();
        ShadowActivity.IntentForResult next;
        // Drains the top's starts, both plain and for-result.
        while (cur != null && (next = shadowOf(cur).getNextStartedActivityForResult()) != null) {
            if (isAppComponent(next.intent)) {
                open(next.intent, next.requestCode);
                changed = true;
            } else if ("com.android.camera.action.CROP".equals(next.intent.getAction()) && picked != null
                    && picked.equals(next.intent.getData())) {
                // Only a crop of the picture this host picked is answered here.
                crop(cur, next.intent);
                changed = true;
            } else {
                System.out.println("(outside the app: " + next.intent + ")");
                // Only the last outside request is kept, for pick() to answer.
                outside = next;
                waiting = cur;
            }
            // The top may have changed, so the new top's starts are drained next.
            cur = current();
        }
        // Pops a run of finishing activities, each handing its result to the one below.
        while (!stack.isEmpty() && current().isFinishing()) {
            finishTop();
            changed = true;
        }
        return changed;
    }

    /** As a phone's cropper when the user accepts: the picked picture scaled to outputX×outputY, in the result's "data". */
    private void crop(Activity asking, Intent request) {
        // Needs a picture picked through pick(), which needs the gallery.
        Bitmap picture = BitmapFactory.decodeFile(gallery.file(picked).getPath());
        // Without outputX/outputY the picture keeps its size. With outputX 100 and outputY 100, a
        // 640×480 picture becomes 100×100.
        Bitmap cropped = Bitmap.createScaledBitmap(picture, request.getIntExtra("outputX", picture.getWidth()),
                request.getIntExtra("outputY", picture.getHeight()), true);
        shadowOf(asking).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
    }

    /** As the gallery: answers the app's request to pick a picture with the picture of -Dpictures of that name (its content URI). */
    public boolean pick(String name) {
        // The name is taken relative to the pictures folder; -1 when absent.
        int i = gallery == null ? -1 : gallery.pictures().indexOf(new File(gallery.dir, name));
        // Answers only a pending pick whose waiting activity is still on top.
        if (i < 0 || outside == null || !Intent.ACTION_PICK.equals(outside.intent.getAction()) || waiting != current()) {
            return false;
        }
        Intent request = outside.intent;
        // Cleared so one request is answered once.
        outside = null;
        picked = Gallery.uri(i);
        shadowOf(waiting).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        settle();
        return true;
    }

    private boolean isAppComponent(Intent intent) {
        if (intent.getComponent() != null) {
            return app.getPackageName().equals(intent.getComponent().getPackageName());
        }
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        return ri != null && ri.activityInfo != null && app.getPackageName().equals(ri.activityInfo.packageName);
    }

    private void finishTop() {
        Entry done = stack.pop();
        Activity child = done.controller.get();
        done.controller.pause().stop().destroy();
        Entry below = stack.peek();
        if (below != null) {
            // Only an activity started for a result sends one back.
            if (done.requestCode >= 0) {
                shadowOf(below.controller.get()).receiveResult(done.intent,
                        shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
            }
            // The activity below comes back as on a phone: restart, then resume.
            below.controller.restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            if (ri == null) {
                return;
            }
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        // One controller per service class, so a later start reaches the running service through
        // onStartCommand.
        ServiceController<? extends Service> sc = services.get(cn.getClassName());
        try {
            if (sc == null) {
                sc = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName()),
                        new Intent(intent).setComponent(cn)).create();
                services.put(cn.getClassName(), sc);
                running.add(sc);
                // binding it as the app starts it reaches the running service: onBind's binder to onServiceConnected
                Intent bind = new Intent(intent).replaceExtras((android.os.Bundle) null);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, sc.get().onBind(bind));
            }
            sc.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            System.out.println("(no service " + cn + ")");
        }
    }

    /** Runs the main looper in step with the clock for the given time, doing the host's work. */
    public void run(long ms) {
        // Wall-clock bound. It steps at least once, even for 0 ms.
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Robolectric's Activity.getCurrentFocus answers only what its shadow was told: tell it the window's focus, as a phone answers. */
    private void syncFocus() {
        Activity cur = current();
        if (cur != null) {
            shadowOf(cur).setCurrentFocus(cur.getWindow().getDecorView().findFocus());
        }
    }

    private boolean step() {
        syncFocus();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The looper clock moves 50 ms, then the thread sleeps 50 ms, so background threads
        // (network) keep pace with it.
        looper.idleFor(Duration.ofMillis(50));
        boolean changed = hostWork();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return changed;
    }

    /**
     * Runs until the screen settles: no activity change and no change on screen for two seconds
     * with nothing due on the main looper in the next six, or for six and a half seconds while
     * something keeps re-posting itself (at most 30 s).
     */
    public void settle() {
        long start = System.currentTimeMillis();
        long lastChange = start;
        String lastScreen = describe();
        while (System.currentTimeMillis() - start < 30000) {
            boolean changed = step();
            String screen = describe();
            long now = System.currentTimeMillis();
            if (changed || !screen.equals(lastScreen)) {
                lastChange = now;
                lastScreen = screen;
            }
            // The upper bound, for a screen that keeps re-posting work.
            if (now - lastChange > 6500) {
                return;
            }
            if (now - lastChange > 2000) {
                Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
                // 0 means nothing is scheduled; otherwise the next task must be more than 6 s
                // away.
                if (next.toMillis() == 0 || next.toMillis() - android.os.SystemClock.uptimeMillis() > 6000) {
                    return;
                }
            }
        }
    }

    /** The back key: a showing dialog takes it (and closes), else the activity. */
    public void back() {
        Activity cur = current();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog takes the back key before the activity does.
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else if (cur != null) {
            cur.onBackPressed();
        }
        settle();
    }

    /** Finds a visible view by id name, else by its text; "NAME#N" is the Nth such view (from 1). */
    public View find(String idOrText) {
        Activity cur = current();
        if (cur == null) {
            return null;
        }
        int n = 1;
        // "NAME#N" with N from 1; the greedy (.+) splits at the last '#'.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+)#(\\d+)").matcher(idOrText);
        if (m.matches()) {
            idOrText = m.group(1);
            n = Integer.parseInt(m.group(2));
        }
        List<View> views = visibleViews();
        List<View> byId = new ArrayList<View>();
        List<View> byText = new ArrayList<View>();
        for (View v : views) {
            if (idOrText.equals(idName(v))) {
                byId.add(v);
            } else if (v instanceof TextView && idOrText.equals(String.valueOf(((TextView) v).getText()))) {
                byText.add(v);
            }
        }
        // Id matches win over text matches. An N outside 1..size gives null.
        List<View> found = byId.isEmpty() ? byText : byId;
        return n >= 1 && n <= found.size() ? found.get(n - 1) : null;
    }

    public boolean click(String idOrText) {
        View v = find(idOrText);
        if (v == null) {
            return false;
        }
        syncFocus();
        View child = v;
        // Climbs to the nearest view with a click listener, stopping below an AdapterView.
        while (child.getParent() instanceof View && !(child.getParent() instanceof AdapterView)) {
            if (child.hasOnClickListeners()) {
                break;
            }
            child = (View) child.getParent();
        }
        // A row of a list without its own listener gets an item click, as a tap on a row would.
        if (child.getParent() instanceof AdapterView && !child.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) child.getParent();
            int pos = list.getPositionForView(child);
            list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
        } else if (!v.performClick() && child != v) {
            child.performClick();
        }
        settle();
        return true;
    }

    /** A long press on the view, or on the nearest one holding it that takes long presses (a list's row). */
    public boolean longClick(String idOrText) {
        View v = find(idOrText);
        if (v == null) {
            return false;
        }
        syncFocus();
        View child = v;
        while (!child.isLongClickable() && child.getParent() instanceof View && !(child.getParent() instanceof AdapterView)) {
            child = (View) child.getParent();
        }
        if (!child.isLongClickable() && child.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) child.getParent();
            int pos = list.getPositionForView(child);
            if (list.getOnItemLongClickListener() != null) {
                list.getOnItemLongClickListener().onItemLongClick(list, child, pos, list.getItemIdAtPosition(pos));
            }
        } else {
            child.performLongClick();
        }
        settle();
        return true;
    }

    /** A finger's drag over the view through its window: from its top downwards (down) or from its bottom upwards. */
    public boolean pull(String id, boolean down) {
        View v = find(id);
        // A height of 0 means the view is not laid out, so there is nowhere to drag.
        if (v == null || v.getHeight() == 0) {
            return false;
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        // Starts 10 px inside the edge and moves 400 px in ten moves 20 ms apart, lifting at 220
        // ms.
        float y = down ? at[1] + 10 : at[1] + v.getHeight() - 10;
        float dy = down ? 400 : -400;
        View root = v.getRootView();
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + dy, 0));
        settle();
        return true;
    }

    /** A finger's tap at a point of the window (in the pixels of a shot): down and up through the window. */
    public boolean tap(float x, float y) {
        View root = current().getWindow().getDecorView();
        // A point outside the window taps nothing.
        if (x < 0 || y < 0 || x >= root.getWidth() || y >= root.getHeight()) {
            return false;
        }
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        settle();
        return true;
    }

    public boolean type(String id, String text) {
        View v = find(id);
        if (!(v instanceof EditText)) {
            return false;
        }
        v.requestFocus(); // as a tap on the field: it gets the focus (Robolectric's activity keeps its own)
        shadowOf(current()).setCurrentFocus(v);
        ((EditText) v).setText(text);
        settle();
        return true;
    }

    public String idName(View v) {
        // NO_ID is -1; 0 is also treated as no id.
        if (v.getId() == View.NO_ID || v.getId() == 0) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The views a user sees: a showing dialog's first (it is on top), then the activity's. */
    private List<View> visibleViews() {
        List<View> views = new ArrayList<View>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), views);
        }
        collect(current().getWindow().getDecorView(), views);
        return views;
    }

    private void collect(View v, List<View> out) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are
        // skipped.
        if (!v.isShown()) {
            return;
        }
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The current activity's class and its visible views, one a line. */
    public String describe() {
        Activity cur = current();
        if (cur == null) {
            return "(no activity)";
        }
        StringBuilder sb = new StringBuilder(cur.getClass().getName()).append('\n');
        List<View> views = visibleViews();
        for (View v : views) {
            String id = idName(v);
            String text = null;
            if (v instanceof TextView) {
                CharSequence t = ((TextView) v).getText();
                CharSequence h = ((TextView) v).getHint();
                text = t != null && t.length() > 0 ? t.toString() : h != null ? "hint: " + h : null;
            }
            // Views with neither an id nor any text or hint are left out.
            if (id == null && text == null) {
                continue;
            }
            sb.append("  ").append(id == null ? "-" : id).append(' ').append(v.getClass().getSimpleName());
            if (text != null) {
                sb.append(" \"").append(text.replace('\n', ' ')).append('"');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
