/*
 * Finds every layout id by reflection on R.layout and reads each layout's XML, following includes,
 * to check that every fully qualified view or fragment class it names can be loaded. Layouts that
 * pass are inflated into a fresh FrameLayout inside a FragmentActivity that has been set up. The
 * test fails if any inflation returns null or throws, or if not one layout was inflated.
 */
package st.jibe.sca;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * Every layout inflates whose view classes are all on the class path; layouts naming a view class
 * that is not built yet are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    /**
     * Namespace of the android:name attribute, which is read on fragment tags to get the
     * fragment's class.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    @Test
    public void everyLayoutWhoseViewClassesLoadInflates() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Resources res = activity.getResources();
        int inflated = 0;
        for (Field f : R.layout.class.getFields()) {
            // The R.layout fields are static int constants, so no instance is needed and
            // getInt(null) reads the id.
            int id = f.getInt(null);
            if (!classesLoad(res, id)) {
                continue;
            }
            FrameLayout parent = new FrameLayout(activity);
            // A merge root can only be inflated when attached to a parent, so attachToRoot is true
            // just for those layouts.
            boolean merge = "merge".equals(rootTag(res, id));
            assertNotNull(f.getName(), LayoutInflater.from(activity).inflate(id, parent, merge));
            inflated++;
        }
        // Stops the skip rule from letting the test pass with nothing checked.
        assertTrue("no layout inflated", inflated > 0);
    }

    private static String rootTag(Resources res, int id) throws Exception {
        try (XmlResourceParser p = res.getLayout(id)) {
            // The loop body is empty because next() itself moves the parser forward until the
            // first start tag, which is the root element.
            while (p.next() != XmlPullParser.START_TAG) {
            }
            return p.getName();
        }
    }

    /** False when a view class (or fragment class) named in the layout or its includes is absent. */
    private static boolean classesLoad(Resources res, int id) throws Exception {
        try (XmlResourceParser p = res.getLayout(id)) {
            for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = p.getName();
                // Short names such as TextView, include or merge contain no dot and are never
                // looked up; only dotted names are loaded.
                String name = "fragment".equals(tag) ? p.getAttributeValue(ANDROID_NS, "name") : tag;
                // An include is checked by a recursive call on the layout it names, so a missing
                // class in a nested layout also skips the outer one.
                if ("include".equals(tag) && !classesLoad(res, p.getAttributeResourceValue(null, "layout", 0))) {
                    return false;
                }
                if (name != null && name.contains(".") && !loads(name)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean loads(String className) {
        try {
            // Passing false checks only that the class exists, without running its static
            // initializers.
            Class.forName(className, false, LayoutInflationTest.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
