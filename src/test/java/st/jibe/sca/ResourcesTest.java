/*
 * Formats every string and plural resource, found by reflection, with arguments that match what
 * the calling code passes. It fails when formatting throws or when the result still holds an
 * unreplaced "%1$". The arguments come from a fixed table for number-taking strings, from
 * count-first pairs for the listed plurals, and from plain texts for everything else.
 */
package st.jibe.sca;

import static org.junit.Assert.assertFalse;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Every string and plural resolves with the arguments the code gives: numbers where the code
 * passes numbers (listed here), names and texts everywhere else.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Resource names whose code passes numbers, each with sample values in the order the format
     * expects.
     */
    private static final Map<String, Object[]> NUMBER_ARGS = Map.of(
            "group_limit_error", new Object[] {10},
            "text_limit_remaining_notice", new Object[] {12, 160},
            "undelivered_messages_notification_multiple_users_title_format", new Object[] {3},
            "undelivered_messages_notification_multiple_messages_single_user_title_format", new Object[] {3, "Ann"},
            "st_notification_users_overflow", new Object[] {"Ann, Bob", 2});

    /**
     * Every value is a String, even "3", so a %d left in a resource that is not listed above
     * throws IllegalFormatConversionException and fails the test.
     */
    private static final Object[] TEXT_ARGS = {"Ann", "Bob", "3"};

    /**
     * For example, argsFor("group_members", 4) returns {4, 4}, argsFor("group_limit_error", 4)
     * returns {10}, and any other name gets TEXT_ARGS.
     */
    private static Object[] argsFor(String name, int quantity) {
        Object[] args = NUMBER_ARGS.get(name);
        if (args != null) {
            return args;
        }
        // The plurals that take a count take it as their first argument.
        return name.matches("group_members|invite_friends_counter_format|remove_conversations_success_message"
                + "|sending_invite_message|undelivered_messages_overlay_title|user_invite_failed_.*")
                ? new Object[] {quantity, quantity} : TEXT_ARGS;
    }

    @Test
    public void everyStringAndPluralFormatsWithTheCodesArguments() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Field f : R.string.class.getFields()) {
            check(f.getName(), () -> res.getString(f.getInt(null), argsFor(f.getName(), 0)));
        }
        for (Field f : R.plurals.class.getFields()) {
            // Quantities 1 and 4 select different plural forms, for instance "one" and "other"
            // under English rules, so both variants get formatted.
            for (int quantity : new int[] {1, 4}) {
                check(f.getName(), () -> res.getQuantityString(f.getInt(null), quantity, argsFor(f.getName(), quantity)));
            }
        }
    }

    private static void check(String name, Callable<String> format) {
        try {
            // The result must not contain "%1$", which would mean the first placeholder came
            // through unformatted.
            assertFalse(name, format.call().contains("%1$"));
        } catch (Exception e) {
            // A formatting exception is rethrown with the resource name, so the failure names the
            // string at fault.
            throw new AssertionError(name, e);
        }
    }
}
