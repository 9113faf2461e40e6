/*
 * Drives the app in slices: each step advances the main looper's clock, gives other threads a
 * moment, and then hostPart deals with what the app asked of the system since the last slice. The
 * driver keeps its own back stack of ActivityController objects, top last, and records the name of
 * each screen that comes to the top, with an optional PNG. Construct it first, which clears
 * statics and starts the stub server, then call launch before running. Tests read stack, screens,
 * handedOut and services to check what the app did.
 */
package com.miralia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.miralia.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app from its launcher under Robolectric against the stub server, playing only the
 * host's part: it grants the permissions the app asks for, launches each activity the app starts,
 * finishes what the app finishes, and creates and starts each service it starts.
 */
public class AppDriver {

    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Intents with no component or for another package; they are kept here and never launched.
     */
    public final List<Intent> handedOut = new ArrayList<>();
    /**
     * One entry per screen that reaches the top, by launch or by return after the top finished;
     * its size also numbers the PNG files.
     */
    public final List<String> screens = new ArrayList<>();
    public final List<ServiceController<? extends Service>> services = new ArrayList<>();
    public StubServer server;
    private File screenDir;
    /**
     * Compared by identity, so the same pending request is answered only once across steps.
     */
    private Object lastPermissionRequest;

    public AppDriver() throws Exception {
        this(new File("stubs/data.json"));
    }

    public AppDriver(File data) throws Exception {
        // Runs before the server starts, so singletons left by an earlier test do not reach into
        // this run.
        resetStatics();
        // The device plays any sound the app gives it (the scanner's beep).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        server = StubServer.start(data);
    }

    /** Saves a PNG of each screen reached under the given folder. */
    public AppDriver screenshots(File dir) {
        screenDir = dir;
        dir.mkdirs();
        return this;
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public AppDriver launch() {
        return launch(new Intent(app(), SplashActivity.class));
    }

    public AppDriver launch(Intent intent) {
        ActivityController<? extends Activity> controller;
        try {
            // Needs an explicit component naming an activity class on the test classpath; hostPart
            // passes only intents whose component is in the app's package.
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The old top is paused and stopped unless it is already finishing, since closeFinished
        // will then destroy it instead.
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(controller);
        controller.setup();
        reached(controller.get());
        return this;
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the app until the condition holds, for at most the given seconds. */
    public boolean runUntil(double seconds, BooleanSupplier condition) {
        // The deadline is wall-clock time, so the looper time covered depends on how long each
        // step takes; the condition is checked only after a step, and a zero budget returns false
        // without stepping.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    public void run(double seconds) {
        runUntil(seconds, () -> false);
    }

    public boolean runUntilScreen(double seconds, Class<? extends Activity> screen) {
        return runUntil(seconds, () -> !stack.isEmpty() && screen.isInstance(top()));
    }

    /** One slice of time: the main looper's clock moves 50 ms, then the host does its part. */
    public void step() {
        // idleFor runs tasks due within the next 50 ms; the short real sleep lets other threads
        // post their results, which the following idle runs before hostPart looks at the outcome.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(15);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        hostPart();
    }

    private void hostPart() {
        ShadowApplication shadowApp = shadowOf(app());
        if (!stack.isEmpty()) {
            Activity activity = top();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != lastPermissionRequest) {
                lastPermissionRequest = request;
                // A fresh int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so
                // every permission is reported granted, in line with the grant in the shadow
                // application.
                int[] results = new int[request.requestedPermissions.length];
                shadowApp.grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
        // Robolectric hands back the latest start first; the host launches them in the app's order.
        ArrayList<Intent> inOrder = new ArrayList<>();
        for (Intent started; (started = shadowApp.getNextStartedActivity()) != null; ) {
            inOrder.add(0, started);
        }
        for (Intent started : inOrder) {
            if (started.getComponent() == null || !started.getComponent().getPackageName().equals(app().getPackageName())) {
                handedOut.add(started);
                continue;
            }
            // A clearing launch finishes every activity on the stack and removes them all before
            // the new one is pushed.
            if ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> c : stack) {
                    c.get().finish();
                }
                closeFinished();
            }
            launch(started);
        }
        // Also catches activities that called finish on their own during the slice.
        closeFinished();
        Intent service;
        while ((service = shadowApp.getNextStartedService()) != null) {
            try {
                ServiceController<? extends Service> controller = Robolectric.buildService(
                        Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service);
                services.add(controller);
                // The start id is the list size after adding, so services started one after
                // another get 1, 2, 3.
                controller.create().startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((service = shadowApp.getNextStoppedService()) != null) {
            // Each stop intent destroys every tracked service, whatever class the intent names.
            for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
                controller.destroy();
                services.remove(controller);
            }
        }
    }

    private void closeFinished() {
        boolean topGone = false;
        // Walks from the top down, so removing by index leaves the rows still to visit in place.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                // Set when the removed row is the current top; after the top goes, the next
                // finishing row down is the new top and sets it again.
                topGone |= i == stack.size() - 1;
                c.pause().stop().destroy();
                stack.remove(i);
            }
        }
        if (topGone && !stack.isEmpty()) {
            // The activity now exposed is restarted and resumed, then recorded as reached.
            stack.get(stack.size() - 1).restart().resume();
            reached(top());
        }
    }

    private void reached(Activity activity) {
        String name = activity.getClass().getSimpleName();
        screens.add(name);
        System.out.println("screen: " + name);
        if (screenDir != null) {
            // Pending layout and posted work run first, so the picture shows the finished screen.
            shadowOf(Looper.getMainLooper()).idle();
            snap(name);
        }
    }

    /** Saves the top screen as a PNG named after it. */
    public File snap(String name) {
        View root = top().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // reached adds the name before snapping, so a third screen named HomeActivity is saved as
        // 03-HomeActivity.png.
        File file = new File(screenDir, String.format("%02d-%s.png", screens.size(), name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /** Clears the app's singletons and static screen references left by an earlier run in this JVM. */
    public static void resetStatics() throws Exception {
        for (Class<?> type : Arrays.asList(DownloadOrdersService.class, SignInActivity.class, QRCodeScannerActivity.class,
                HomeActivity.class, ChooseEventActivity.class, OrderFragment.class,
                com.miralia.app.managers.DataManager.class, com.miralia.app.managers.Manager.class,
                com.miralia.app.managers.APImanager.class, com.miralia.app.managers.UIManager.class,
                com.miralia.app.managers.Usermanager.class, com.miralia.app.miralia.data.LiCoreDBmanager.class)) {
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Nulls every static, non-final reference field except Strings; static primitives
                // and Strings in these classes carry over between runs.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                        && field.getType() != String.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
