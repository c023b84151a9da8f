package com.netease.gameservice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/**
 * The README's start command: runs the app as a phone would and takes the steps of the file
 * named by -Dsteps (click ID-NAME|TEXT, type ID-NAME TEXT, back, wait MS, shot NAME), printing
 * the screen after each. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        String stepsFile = System.getProperty("steps");
        List<String> steps = stepsFile == null || stepsFile.isEmpty() ? Collections.<String>emptyList()
                : Files.readAllLines(Paths.get(stepsFile), StandardCharsets.UTF_8);
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        AppHost host = new AppHost();
        host.launch();
        System.out.println("== start\n" + host.describe());
        for (String line : steps) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split(" ", 3);
            boolean ok = true;
            switch (parts[0]) {
                case "click":
                    ok = host.click(line.substring(6));
                    break;
                case "type":
                    ok = host.type(parts[1], parts.length > 2 ? parts[2] : "");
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
            System.out.println("== " + line + (ok ? "" : "   (not done: no such view or step)") + "\n" + host.describe());
        }
    }

    private static void shot(AppHost host, String name) throws Exception {
        View root = host.current().getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/shots/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("(shot " + file.getAbsolutePath() + ")");
    }
}
