/*
 * Plays the host side of a uni-app page inside Robolectric. The constructor works in a fixed
 * order: media provider and two cameras, host meta-data, then startPlugins, so hooks see the
 * meta-data, then an activity whose FrameLayout holds the component views, then one instance of
 * each registered module; components and modules share one UniSDKInstance whose fireEvent prints
 * events. Calls and simulated user or system actions end in idle, which drains the main looper and
 * launches any activity a plug-in started for result; that activity stays in started until
 * deliverResult hands its result to the modules. Everything observed goes to the given stream.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import standin.MediaStoreProvider;

/**
 * The host's part, as uni-app does it for a page: reads the plug-ins' descriptor, registers what it
 * declares, calls the start-up hooks, creates the registered components in an activity (a
 * component whose name extends another's, name_..., inside that one's host view) and the modules,
 * calls their @UniJSMethod methods with JSON arguments, and acts for the user and the system (the
 * surface, permission answers, taps on an activity a plug-in started, its result).
 */
public class UniHost {

    /**
     * Resolved against the working directory; the plug-in list and hooks are read from its
     * _dp_nativeplugin.android object.
     */
    public static final String DESCRIPTOR = "src/main/package.json";

    /** What a call's callbacks and return value brought back, in order. */
    public static final class Call {
        /**
         * Synchronized because callbacks may fire on plug-in threads while the page thread reads
         * the list.
         */
        public final List<Object> results = Collections.synchronizedList(new ArrayList<>());
        /**
         * Stays null for void methods and for calls that fail before or during invocation.
         */
        public Object returned;

        public Object last() {
            // Locking the list keeps the emptiness check and the read consistent; null means no
            // callback has fired yet.
            synchronized (results) {
                return results.isEmpty() ? null : results.get(results.size() - 1);
            }
        }
    }

    private final PrintStream out;
    private final Application application;
    private final Activity activity;
    /**
     * Keyed by registered name in creation order, shortest name first, so a parent is always
     * present before names that extend it.
     */
    private final Map<String, AbsVContainer<?>> components = new LinkedHashMap<>();
    private final Map<String, UniModule> modules = new LinkedHashMap<>();
    /**
     * Controller of the activity a plug-in started for result; null when none is running or after
     * deliverResult.
     */
    private ActivityController<? extends Activity> started;
    private int startedRequestCode;
    /**
     * Ensures the finish of the started activity is printed once, however often idle runs
     * afterwards.
     */
    private boolean startedFinishReported;
    /**
     * Robolectric keeps returning the last requested permission, so the answered one is remembered
     * to refuse answering it twice.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;

    public UniHost(Map<String, String> metaData, PrintStream out) throws IOException {
        this.out = out;
        application = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        cameras(2);
        // The shadow's mutable package info is what PackageManager hands out, so hooks reading
        // application meta-data see these entries.
        PackageInfo info = shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName());
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : metaData.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        // With no entries the host app declares no meta-data at all.
        info.applicationInfo.metaData = metaData.isEmpty() ? null : bundle;
        // Plug-ins are registered and hooks run before any activity exists, as at application
        // start.
        startPlugins();
        // setup drives the activity through create, start and resume before views are added.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        UniSDKInstance instance = new UniSDKInstance(activity) {
            @Override
            public void fireEvent(String ref, String type, Map<String, Object> data) {
                print("event " + ref + ": " + type + (data == null ? "" : " " + JSON.toJSONString(data)));
            }
        };
        // Sorting by length puts a shorter base name before names built from it; List.sort is
        // stable, so equal lengths keep the registry's order.
        List<String> names = new ArrayList<>(WXSDKEngine.getComponents().keySet());
        names.sort((a, b) -> a.length() - b.length());
        for (String name : names) {
            AbsVContainer<?> parent = null;
            // Of all created names that prefix this one with "_", the last in creation order wins;
            // with a, a_b and a_b_c, a_b_c becomes a child of a_b.
            for (String other : components.keySet()) {
                if (name.startsWith(other + "_")) {
                    parent = components.get(other);
                }
            }
            try {
                // Each component needs this exact three-argument public constructor; otherwise it
                // is reported and skipped.
                Constructor<?> constructor = WXSDKEngine.getComponents().get(name)
                        .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class);
                AbsVContainer<?> component = (AbsVContainer<?>) constructor.newInstance(instance, parent,
                        new AbsComponentData(name));
                // The view must exist before the component is attached to its parent or to the
                // page.
                component.createView();
                if (parent != null) {
                    parent.addChild(component);
                } else {
                    page.addView(component.getHostView());
                }
                components.put(name, component);
            } catch (ReflectiveOperationException | RuntimeException e) {
                print("ERROR component " + name + " could not be created: " + describe(e));
            }
        }
        for (Map.Entry<String, Class<? extends UniModule>> entry : UniSDKEngine.getModules().entrySet()) {
            try {
                // Modules need a public no-argument constructor; the shared instance is set on the
                // field directly, as there is no constructor argument for it.
                UniModule module = entry.getValue().getConstructor().newInstance();
                module.mUniSDKInstance = instance;
                modules.put(entry.getKey(), module);
            } catch (ReflectiveOperationException | RuntimeException e) {
                print("ERROR module " + entry.getKey() + " could not be created: " + describe(e));
            }
        }
        // Runs what creation posted and launches any activity started meanwhile.
        idle();
    }

    /** Registers the descriptor's plug-ins and calls its start-up hooks, reporting what is missing. */
    private void startPlugins() throws IOException {
        String text = new String(Files.readAllBytes(new File(DESCRIPTOR).toPath()), StandardCharsets.UTF_8);
        JSONObject android = JSON.parseObject(text).getJSONObject("_dp_nativeplugin").getJSONObject("android");
        JSONArray plugins = android.getJSONArray("plugins");
        // A descriptor with no plugins array registers nothing, but its hooks still run.
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            JSONObject plugin = plugins.getJSONObject(i);
            try {
                Class<?> type = Class.forName(plugin.getString("class"));
                // Only type "module" registers a module; any other or missing type registers a
                // component. Only a missing class is reported here; any other failure propagates
                // out of the constructor.
                if ("module".equals(plugin.getString("type"))) {
                    UniSDKEngine.registerUniModule(plugin.getString("name"), type.asSubclass(UniModule.class));
                } else {
                    WXSDKEngine.registerComponent(plugin.getString("name"), type);
                }
            } catch (ClassNotFoundException e) {
                print("ERROR plug-in " + plugin.getString("name") + ": class " + plugin.getString("class")
                        + " is not in the build");
            }
        }
        String hooks = android.getString("hooksClass");
        // hooksClass is a comma-separated list, each entry trimmed; a cast failure or a throwing
        // onCreate is reported as "failed" and the next hook still runs.
        for (String hook : hooks == null ? new String[0] : hooks.split(",")) {
            try {
                UniAppHookProxy proxy = (UniAppHookProxy) Class.forName(hook.trim()).getConstructor().newInstance();
                proxy.onCreate(application);
            } catch (ClassNotFoundException e) {
                print("ERROR hook " + hook.trim() + " is not in the build");
            } catch (ReflectiveOperationException | RuntimeException e) {
                print("ERROR hook " + hook.trim() + " failed: " + describe(e));
            }
        }
    }

    public AbsVContainer<?> component(String name) {
        return components.get(name);
    }

    public UniModule module(String name) {
        return modules.get(name);
    }

    public Activity activity() {
        return activity;
    }

    /** The activity a plug-in started, or null. */
    public Activity startedActivity() {
        return started == null ? null : started.get();
    }

    /**
     * Calls a @UniJSMethod by name as the bridge does: the JSON arguments fill the parameters in
     * order, and each UniJSCallback parameter gets a callback that prints what it receives.
     */
    public Call call(String target, String methodName, JSONArray args) {
        final String label = target + "." + methodName;
        Call call = new Call();
        // A component wins over a module of the same name.
        Object receiver = components.containsKey(target) ? components.get(target) : modules.get(target);
        if (receiver == null) {
            print("ERROR no component or module named '" + target + "'");
            return call;
        }
        Method method = null;
        // getMethods includes inherited public methods; if several annotated methods share the
        // name, the last one listed is used.
        for (Method candidate : receiver.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            print("ERROR " + target + " has no @UniJSMethod named '" + methodName + "'");
            return call;
        }
        // Generic types let fastjson build typed values such as List elements, not just raw JSON.
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            // Callback parameters take no JSON argument: for m(JSONObject, UniJSCallback) called
            // with one argument, values[0] is that argument and values[1] a printing callback.
            if (types[i] == UniJSCallback.class) {
                values[i] = callback(label, call);
            } else if (next < args.size()) {
                // Each argument is round-tripped through JSON text so fastjson converts it to the
                // declared type, e.g. a JSON number to int or an object to a bean.
                values[i] = JSON.parseObject(JSON.toJSONString(args.get(next++)), types[i]);
            } else {
                // next + 1 is the least count that could fit: m(String, int) given one argument
                // reports "takes 2 or more".
                print("ERROR " + label + " takes " + (next + 1) + " or more arguments, " + args.size() + " given");
                return call;
            }
        }
        // Extra arguments are refused rather than ignored.
        if (next < args.size()) {
            print("ERROR " + label + " takes " + next + " arguments, " + args.size() + " given");
            return call;
        }
        try {
            call.returned = method.invoke(receiver, values);
            if (method.getReturnType() != void.class) {
                print(label + " returned " + JSON.toJSONString(call.returned));
            }
        } catch (InvocationTargetException e) {
            // The method's own exception is unwrapped and printed; the call still returns and
            // idles.
            print("EXCEPTION from " + label + ": " + describe(e.getCause()));
        } catch (IllegalAccessException e) {
            print("ERROR " + label + ": " + e);
        }
        // Early error returns skip this idle; only an attempted invocation runs the looper
        // afterwards.
        idle();
        return call;
    }

    private UniJSCallback callback(final String label, final Call call) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                call.results.add(data);
                print(label + " callback: " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Both paths record and print, so every repeated callback lands in results.
                invoke(data);
            }
        };
    }

    /** Lets the main looper and the background threads run for the given time. */
    public void waitFor(long millis) {
        // Wall-clock driven: each step advances the Robolectric main looper by 10 ms and sleeps 10
        // ms of real time so background threads also progress; at least one step runs even for 0.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the final idle is skipped.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /** Waits, as waitFor does, until the condition holds or the time is up; answers the condition. */
    public boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        // The condition is checked before each step and once more after the deadline, so the
        // answer reflects the latest state.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            waitFor(10);
        }
        return condition.getAsBoolean();
    }

    /** The surface of the started activity's camera view, or else the player's, is created. */
    public void surfaceCreated() {
        // The started activity is searched even if it is finishing; the main activity only when
        // none is started.
        View root = (started != null ? started.get() : activity).getWindow().getDecorView();
        SurfaceView view = findSurface(root);
        if (view == null) {
            print("ERROR no surface view on screen");
            return;
        }
        // Robolectric creates no real surface, so the registered callbacks are called by hand;
        // copying them keeps iteration stable if a callback changes the list.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        idle();
    }

    /**
     * Depth-first in child order; the first SurfaceView found wins.
     */
    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = findSurface(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers the newest permission request, as the system's dialog does. */
    public void answerPermissions(boolean grant) {
        // A finishing started activity no longer asks, so its requests fall back to the main
        // activity.
        Activity target = started != null && !started.get().isFinishing() ? started.get() : activity;
        ShadowActivity.PermissionsRequest request = shadowOf(target).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            print("ERROR no permission request is pending");
            return;
        }
        answeredRequest = request;
        // The array starts as zeros, which equal PERMISSION_GRANTED, so only a denial needs
        // filling.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // The shadow application records the answer, so later permission checks by plug-ins
            // see it.
            shadowOf(application).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(application).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        print((grant ? "granted " : "denied ") + String.join(", ", request.requestedPermissions));
        // Requests from the page go to every module, as uni-app forwards them; a started activity
        // gets its own callback.
        if (target == activity) {
            for (UniModule module : modules.values()) {
                module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        } else {
            target.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        idle();
    }

    /** The device has this many cameras: 0 faces back, 1 faces front. */
    public void cameras(int count) {
        // Previous cameras are cleared first; cameras(1) leaves only the back camera with
        // orientation 90, and cameras(0) leaves none.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** Prints each entry of the media store: its name, IS_PENDING and the saved file's size. */
    public void printMedia() {
        for (String collectionPath : new String[]{"external/images", "external_primary/images", "external_primary/video"}) {
            Uri collection = Uri.parse("content://media/" + collectionPath + "/media");
            // A null cursor skips the collection; try-with-resources closes it after the rows.
            try (Cursor cursor = application.getContentResolver().query(collection, null, null, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    // The IS_PENDING column may be absent; its index is then -1 and the pending
                    // part is left off.
                    int pending = cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING);
                    // File.length gives 0 for a path that does not exist, so a missing file prints
                    // 0 bytes.
                    File file = new File(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
                    print("media " + collectionPath + ": " + file.getName() + ", " + file.length() + " bytes"
                            + (pending < 0 ? "" : ", pending " + cursor.getString(pending)));
                }
            }
        }
    }

    /** A view, by id name, of the activity a plug-in started. */
    public View startedView(String idName) {
        if (started == null) {
            print("ERROR no activity was started");
            return null;
        }
        Activity target = started.get();
        // getIdentifier answers 0 when no id of that name exists, so findViewById is not called.
        int id = target.getResources().getIdentifier(idName, "id", target.getPackageName());
        View view = id == 0 ? null : target.findViewById(id);
        if (view == null) {
            print("ERROR no view '" + idName + "' in " + target.getClass().getSimpleName());
        }
        return view;
    }

    /** A finger taps the view, or drags it by (dx, dy) for 150 ms. */
    public void touch(View view, float dx, float dy) {
        // Coordinates are relative to the view, so the touch starts at its centre.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0 || dy != 0) {
            // The move is stamped 50 ms after down, then 150 ms of real and looper time pass so
            // handlers and animations run before the up at the final position; a tap sends only
            // down and up.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
            waitFor(150);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    /** Hands the finished activity's result to every module, as uni-app does. */
    public void deliverResult() {
        if (started == null || !started.get().isFinishing()) {
            print("ERROR no started activity has finished");
            return;
        }
        ShadowActivity shadow = shadowOf(started.get());
        int resultCode = shadow.getResultCode();
        Intent data = shadow.getResultIntent();
        // The activity is torn down and forgotten before the result goes out, so later actions
        // target the main activity again.
        started.pause().stop().destroy();
        started = null;
        print("result " + resultCode + " delivered");
        for (UniModule module : modules.values()) {
            // Every module gets the stored request code and decides whether the result is its own.
            module.onActivityResult(startedRequestCode, resultCode, data);
        }
        idle();
    }

    /** Runs what is due on the main looper, and starts an activity a plug-in asked for. */
    public void idle() {
        // Draining first lets a posted startActivityForResult reach the shadow before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Only one started intent is taken per idle; another waits for the next idle.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // Intents without an explicit component are not launched.
        if (next != null && next.intent.getComponent() != null) {
            try {
                Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName())
                        .asSubclass(Activity.class);
                startedRequestCode = next.requestCode;
                startedFinishReported = false;
                print("started " + type.getSimpleName() + " for result (request " + next.requestCode + ")");
                // A newly started activity replaces any previous one in started.
                started = Robolectric.buildActivity(type, next.intent).setup();
            } catch (ClassNotFoundException | RuntimeException e) {
                print("EXCEPTION starting " + next.intent + ": " + describe(e));
            }
            // Runs what the newly created activity posted during setup.
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (started != null && started.get().isFinishing() && !startedFinishReported) {
            startedFinishReported = true;
            print(started.get().getClass().getSimpleName() + " finished with result "
                    + shadowOf(started.get()).getResultCode());
        }
    }

    public void print(String line) {
        out.println(line);
    }

    static String describe(Throwable e) {
        // Only one level of InvocationTargetException is unwrapped.
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        return cause.getClass().getSimpleName() + (cause.getMessage() == null ? "" : ": " + cause.getMessage());
    }
}
