package com.netease.gameservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gameservice.util.AppDataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: runs the app as a phone would and takes the steps of the file
 * named by -Dsteps (click, longclick, type, pull, tap, start, back, pick, wait, shot; see the README),
 * printing the screen and the toasts shown after each; with -Dfollow=true it keeps reading the
 * lines appended to the file until a line "end"; -Dapp_type=N stores that app type after the start.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /**
     * Index of the first toast not yet printed. It only grows, so each toast is printed once.
     */
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        String stepsFile = System.getProperty("steps");
        boolean follow = Boolean.getBoolean("follow");
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        AppHost host = new AppHost();
        host.launch();
        if (Integer.getInteger("app_type") != null) { // a forum-first build's type, which StartActivity (3) never sets
            AppDataHelper.getInstance(host.getApp()).putInt("app_type", Integer.getInteger("app_type"));
        }
        System.out.println("== start\n" + host.describe() + toasts(host));
        int read = 0; // bytes of the file taken so far (whole lines only)
        while (stepsFile != null && !stepsFile.isEmpty()) {
            byte[] file = Files.readAllBytes(Paths.get(stepsFile));
            // end is the byte after the last newline from read on, or read itself when there is
            // none. In follow mode a line still being written is left for the next pass.
            int end = read;
            for (int i = read; i < file.length; i++) {
                if (file[i] == '\n') {
                    end = i + 1;
                }
            }
            // Cutting only at a newline byte also never splits a UTF-8 character.
            String lines = new String(file, read, (follow ? end : file.length) - read, StandardCharsets.UTF_8);
            read = follow ? end : file.length;
            // An empty chunk splits into one empty string, which is skipped below.
            for (String line : lines.split("\n")) {
                line = line.trim();
                // "end" stops at once, even mid-file and without follow.
                if (line.equals("end")) {
                    return;
                }
                if (!line.isEmpty() && !line.startsWith("#")) {
                    step(host, line);
                }
            }
            if (!follow) {
                return;
            }
            host.run(500); // the phone runs on while the user looks
        }
    }

    private void step(AppHost host, String line) throws Exception {
        // The limit of 3 keeps spaces in the typed text. click, longclick and pick instead take
        // the whole rest of the line, 6, 10 and 5 being the lengths of "click ", "longclick " and
        // "pick ".
        String[] parts = line.split(" ", 3);
        boolean ok = true;
        switch (parts[0]) {
            case "click":
                ok = host.click(line.substring(6));
                break;
            case "longclick":
                ok = host.longClick(line.substring(10));
                break;
            case "type":
                ok = host.type(parts[1], parts.length > 2 ? parts[2] : "");
                break;
            case "pull":
                ok = parts.length > 2 && host.pull(parts[1], parts[2].equals("down"));
                break;
            case "start":
                // Split at every space, so an extra's value cannot hold a space.
                ok = start(host, line.split(" "));
                break;
            case "pick":
                ok = host.pick(line.substring(5));
                break;
            case "tap":
                ok = parts.length > 2 && host.tap(Float.parseFloat(parts[1]), Float.parseFloat(parts[2]));
                break;
            case "back":
                host.back();
                break;
            case "wait":
                host.run(Long.parseLong(parts[1]));
                break;
            case "shot":
                shot(host, parts[1]);
                break;
            default:
                ok = false;
        }
        System.out.println("== " + line + (ok ? "" : "   (not done: no such view, activity or step)") + "\n" + host.describe() + toasts(host));
    }

    /** As `am start -n` with -e/--ei/--ez: the app's activity named in full or by the end of its name, with extras. */
    private static boolean start(AppHost host, String[] args) throws Exception {
        ActivityInfo found = null;
        for (ActivityInfo a : host.getApp().getPackageManager().getPackageInfo(host.getApp().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            // The "." keeps the match to whole name segments: "MainActivity" matches
            // "x.MainActivity" but not "x.OtherMainActivity".
            if (a.name.equals(args[1]) || a.name.endsWith("." + args[1])) {
                if (found != null) {
                    return false; // ambiguous: give more of the name
                }
                found = a;
            }
        }
        if (found == null) {
            return false;
        }
        Intent intent = new Intent().setClassName(host.getApp(), found.name);
        for (int i = 2; i < args.length; i++) {
            // The limit of 2 lets a value hold "=". A bare key gets "". "b:" gives false for
            // anything but "true" in any case, and a bad "i:" number throws.
            String[] kv = args[i].split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            if (value.startsWith("i:")) {
                intent.putExtra(kv[0], Integer.parseInt(value.substring(2)));
            } else if (value.startsWith("b:")) {
                intent.putExtra(kv[0], Boolean.parseBoolean(value.substring(2)));
            } else {
                intent.putExtra(kv[0], value);
            }
        }
        host.start(intent);
        return true;
    }

    /** The toasts shown since the last call, one a line. */
    private String toasts(AppHost host) {
        List<Toast> shown = shadowOf(host.getApp()).getShownToasts();
        StringBuilder sb = new StringBuilder();
        for (; toastsSeen < shown.size(); toastsSeen++) {
            Toast toast = shown.get(toastsSeen);
            // A text toast keeps its text in the shadow's "text" field. For a toast with its own
            // view that is null, so the view's texts are gathered instead.
            String text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            sb.append("toast: ").append(text != null ? text : texts(toast.getView())).append('\n');
        }
        return sb.toString();
    }

    /**
     * Depth first, joining non-empty texts with one space. A view that is neither text nor group
     * gives "".
     */
    private static String texts(View v) {
        if (v instanceof TextView) {
            return String.valueOf(((TextView) v).getText());
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            sb.append(sb.length() > 0 && !t.isEmpty() ? " " : "").append(t);
        }
        return sb.toString();
    }

    /** Whether a view's animation, or that of a removed view drawn until its animation ends, runs on (endless ones aside). */
    private static boolean animating(View v) {
        Animation a = v.getAnimation();
        // Endless animations never end, and counting them would keep the shot's wait running all
        // 60 rounds.
        if (a != null && !a.hasEnded() && a.getRepeatCount() != Animation.INFINITE) {
            return true;
        }
        List<View> views = new ArrayList<View>();
        if (v instanceof ViewGroup) {
            // ViewGroup's list of removed children still drawn for their exit animation, read by
            // reflection.
            List<View> removed = ReflectionHelpers.getField(v, "mDisappearingChildren");
            if (removed != null) {
                views.addAll(removed);
            }
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views.add(((ViewGroup) v).getChildAt(i));
            }
        }
        for (View child : views) {
            if (animating(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets go of the removed views whose animations have ended, as the frame at their end does on a phone
     * (Robolectric runs view animations on the clock, not in frames, so that frame never comes).
     */
    private static void letGo(View v) {
        if (!(v instanceof ViewGroup)) {
            return;
        }
        List<View> removed = ReflectionHelpers.getField(v, "mDisappearingChildren");
        // A copy, since finishAnimatingView takes the view out of the list being walked.
        for (View gone : removed != null ? new ArrayList<View>(removed) : new ArrayList<View>()) {
            if (gone.getAnimation() == null || gone.getAnimation().hasEnded()) {
                ReflectionHelpers.callInstanceMethod(v, "finishAnimatingView", ClassParameter.from(View.class, gone),
                        ClassParameter.from(Animation.class, gone.getAnimation()));
            }
        }
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            letGo(((ViewGroup) v).getChildAt(i));
        }
    }

    private static void shot(AppHost host, String name) throws Exception {
        View root = host.current().getWindow().getDecorView();
        // 480×800 when the decor view has not been laid out.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        // At most 60 × 50 ms, that is 3 s of clock.
        for (int i = 0; i < 60 && animating(root); i++) { // the screen a moment later, once the animations running have ended
            host.run(50);
        }
        letGo(root);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory.
        File file = new File("target/shots/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("(shot " + file.getAbsolutePath() + ")");
    }
}
