package com.ta.mwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ta.mwd.activity.BasicAuthActivity;
import com.ta.mwd.activity.LoginActivity;
import com.ta.mwd.activity.PatientDocumentationActivity;
import com.ta.mwd.activity.PatientListActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.ta.mwd.activity.WoundListActivity;
import com.ta.mwd.application.MwcApplication;
import com.ta.mwd.logic.OkCancelDialogFragment;
import com.ta.mwd.model.MWCContainer;
import com.ta.mwd.model.ModuleEnum;
import com.ta.mwd.model.OpEnum;
import com.ta.mwd.stub.server.StandInServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app as its host would: the stand-in server (stubs/server) on 127.0.0.1:18080, then the
 * manifest's launcher activity under Robolectric, following each started activity by hand.
 */
public abstract class AppTestSupport {

    protected static final long TIMEOUT_MS = 15_000;

    @Before
    public void startServer() throws IOException {
        StandInServer.start();
    }

    @After
    public void stopServer() {
        // A request still on its way is answered and handled in its own test, not in the next one's start.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        BooleanSupplier answered = () -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty();
        do {
            waitFor("the requests in flight", answered);
            ShadowLooper.idleMainLooper();
        } while (!answered.getAsBoolean());
        StandInServer.stop();
        System.clearProperty("standin.root");   // set by reseed
    }

    /**
     * Restarts the stand-in server on a copy of its files (the originals are not touched): the seed
     * changed by edit and, if picture is given, the copy's stubs/server/images/image replaced by it.
     */
    protected void reseed(Consumer<JsonObject> edit, String image, BufferedImage picture) throws IOException {
        Path project = Paths.get("").toAbsolutePath();
        while (!Files.exists(project.resolve("stubs/server/seed.json"))) project = project.getParent();
        Path copy = Files.createTempDirectory("standin");
        for (String dir : new String[] {"stubs/server/images", "src/main/res/drawable-nodpi", "src/main/res/drawable-xhdpi"}) {
            Files.createDirectories(copy.resolve(dir));
            for (File f : project.resolve(dir).toFile().listFiles()) Files.copy(f.toPath(), copy.resolve(dir).resolve(f.getName()));
        }
        JsonObject seed = JsonParser.parseString(Files.readString(project.resolve("stubs/server/seed.json"))).getAsJsonObject();
        edit.accept(seed);
        Files.writeString(copy.resolve("stubs/server/seed.json"), seed.toString());
        if (picture != null) {
            File file = copy.resolve("stubs/server/images").resolve(image).toFile();
            assertTrue(image, file.exists());
            ImageIO.write(picture, "png", file);
        }
        System.setProperty("standin.root", copy.toString());
        StandInServer.start();
    }

    /**
     * Runs action while every request is answered with body in place of the stand-in server, which
     * then starts again on its seed (so the session of an earlier login is gone).
     */
    protected void withReply(String body, Runnable action) throws IOException {
        StandInServer.stop();
        HttpServer raw = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInServer.PORT), 0);
        raw.createContext("/mwd", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        raw.start();
        try {
            action.run();
        } finally {
            raw.stop(0);
            StandInServer.start();
        }
    }

    /** A request of the logged-in session, as another device of the same session would send it. */
    protected MWCContainer sessionRequest(ModuleEnum module, OpEnum op) {
        MWCContainer c = new MWCContainer();
        c.setModule(module);
        c.setOperation(op);
        c.setUser(MwcApplication.get().sessionUser);
        c.setSession(MwcApplication.get().sessionSession);
        c.setInstallation(MwcApplication.get().sessionInstallation);
        return c;
    }

    /** Sends one request straight to the stand-in server's endpoint ("auth" or "api"), not through the app. */
    protected MWCContainer post(String endpoint, MWCContainer request) throws IOException {
        Gson gson = new Gson();
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + StandInServer.PORT + "/mwd/" + endpoint).openConnection();
        http.setDoOutput(true);
        http.setRequestMethod("POST");
        try (OutputStream out = http.getOutputStream()) {
            out.write(gson.toJson(request).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), MWCContainer.class);
        }
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Whether a (not cancelable) progress spinner is showing. */
    static boolean spinnerShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    private NetworkInfo network;

    /** Takes the device off its network, or (false) back on. */
    protected void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (off) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(off ? null : network);
    }

    /** Starts the activity the manifest declares as MAIN/LAUNCHER. */
    protected Activity launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull("the manifest declares a launcher activity", intent);
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Starts the activity that the app last asked to start, which must be of class cls. */
    protected <T extends Activity> T follow(Class<T> cls) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("an activity was started (expected " + cls.getSimpleName() + ")", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    /** Lets the main looper run (AsyncTask replies are posted to it) until cond holds. */
    protected void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app has asked to start an activity, then starts it. */
    protected <T extends Activity> T waitAndFollow(Class<T> cls) {
        waitFor(cls.getSimpleName() + " to be started", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return follow(cls);
    }

    /** The OkCancelDialogFragment the activity shows last, or null. */
    protected OkCancelDialogFragment dialog(Activity activity) {
        OkCancelDialogFragment found = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof OkCancelDialogFragment && ((OkCancelDialogFragment) f).getDialog() != null
                    && ((OkCancelDialogFragment) f).getDialog().isShowing()) {
                found = (OkCancelDialogFragment) f;
            }
        }
        return found;
    }

    /** The AlertDialog shown last (AlertDialogGlobal, ProgressDialog...), or null. */
    protected AlertDialog alertDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected OkCancelDialogFragment waitForDialog(Activity activity) {
        waitFor("a dialog", () -> dialog(activity) != null);
        return dialog(activity);
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertTrue("view can be clicked", v.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** From the launcher through the login screens: user name, then password. */
    protected BasicAuthActivity toPasswordScreen(String username) throws ClassNotFoundException {
        launch();
        LoginActivity login = follow(LoginActivity.class);
        type(login, R.id.login_username, username);
        click(login, R.id.login_submit);
        return waitAndFollow(BasicAuthActivity.class);
    }

    protected PatientListActivity login(String username, String password) throws ClassNotFoundException {
        BasicAuthActivity basicAuth = toPasswordScreen(username);
        type(basicAuth, R.id.login_password, password);
        click(basicAuth, R.id.login_submit);
        return waitAndFollow(PatientListActivity.class);
    }

    /** Logs in, taps the patient list's row patientRow, continues past its documentation to its wounds. */
    protected WoundListActivity openWoundList(String username, String password, int patientRow) throws ClassNotFoundException {
        PatientListActivity patients = login(username, password);
        ListView view = patients.findViewById(R.id.patient_list_view);
        waitFor("the patient list", () -> view.getAdapter() != null && view.getAdapter().getCount() > patientRow);
        view.performItemClick(view.getAdapter().getView(patientRow, null, view), patientRow, patientRow);
        PatientDocumentationActivity doc = waitAndFollow(PatientDocumentationActivity.class);
        click(doc, R.id.page_one_continue_button);
        WoundListActivity wounds = follow(WoundListActivity.class);
        ListView list = wounds.findViewById(R.id.wound_list_view);
        waitFor("the wound list", () -> list.getAdapter() != null);
        return wounds;
    }

    /** Draws the activity's window into target/screenshots/name.png. */
    protected File screenshot(Activity activity, String name) throws IOException {
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        return out;
    }
}
