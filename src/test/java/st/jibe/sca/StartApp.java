package st.jibe.sca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import host.providers.HostProviders;

/**
 * The app's start under Robolectric, its host: the Application from the manifest, the engine
 * service bound the way Android would bind it, then the launcher screen, whose texts are printed
 * and whose window is saved as target/start-screen.png.
 *
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The Binder interfaces the engine serves, by the action a client binds with. */
    private static final String[] ENGINE_ACTIONS = {
            "st.jibe.sdk.client.events.IEvent",
            "st.jibe.sdk.client.ims.IImsConnectionTracker",
            "st.jibe.sdk.client.contacts.IContactsManagement",
            "st.jibe.sdk.client.chat.IChat",
            "st.jibe.sdk.client.filetransfer.IFileTransfer",
            "st.jibe.sdk.client.videosharing.IVideoSharing",
            "st.jibe.sdk.client.chatsession.IChatSession",
            "st.jibe.sdk.client.call.ICall",
            "st.jibe.sdk.client.signup.ISignup",
            "st.jibe.sdk.client.profile.IRcsProfile",
            "st.jibe.sdk.client.locationsharing.ILocationSharing",
            "st.jibe.sdk.client.presence.IPresence",
    };

    @Test
    public void start() throws Exception {
        HostProviders.install();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        registerEngine(app);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>)
                Class.forName("st.jibe.sca.activity.SplashScreenActivity");
        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + ", title: " + activity.getTitle());
        printTexts(root, "  ");
        save(root, new File("target", "start-screen.png"));
    }

    /**
     * What Android does when the app binds to its engine: creates the engine service and hands
     * each bind the binder its onBind returns for that action.
     */
    static void registerEngine(Application app) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Service> engineClass = (Class<? extends Service>)
                Class.forName("st.jibe.sdk.service.JibeService");
        Service engine = Robolectric.buildService(engineClass).create().get();
        ComponentName component = new ComponentName(app, engineClass);
        for (String action : ENGINE_ACTIONS) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            IBinder binder = engine.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        }
    }

    /** Prints the text of every visible text view, tab titles included. */
    static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    static void save(View root, File file) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getPath());
    }
}
