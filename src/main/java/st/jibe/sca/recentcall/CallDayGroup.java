/*
 * Groups recent calls that share a user id (ignoring case), a calendar day and a compatible call
 * type, all taken from the call passed to the constructor. The loader offers each call to
 * addIfSameDay in time order and starts a new group whenever it returns false. Calls stay sorted
 * by date, so the last one is the latest, and a group is never empty.
 */
package st.jibe.sca.recentcall;

import java.util.Calendar;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

public final class CallDayGroup {
    private final String userId;
    private final RecentCall.Type type;
    /**
     * Shared scratch calendar: checkSameDay overwrites its time on every check, so the group's own
     * day lives only in year, month and day.
     */
    private final Calendar calendar;
    private final int year;
    private final int month;
    private final int day;
    /**
     * Sorted by RecentCall.compareTo, which compares only dates, so a call with the same
     * millisecond date as one already held counts as a duplicate and is not added.
     */
    private final SortedSet<RecentCall> calls;

    public CallDayGroup(RecentCall firstCall) {
        this.calls = new TreeSet<RecentCall>();
        if (firstCall == null)
            throw new IllegalArgumentException("call cannot be null");

        this.calendar = Calendar.getInstance();
        this.calendar.setTimeInMillis(firstCall.getDate());
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        this.userId = firstCall.getUserId();
        this.type = firstCall.getType();

        this.calls.add(firstCall);
    }
    
    public final boolean addIfSameDay(RecentCall call) {
        if (!isSameGroup(call))
            return false;
        calls.add(call);
        return true;
    }
    
    private boolean isSameGroup(RecentCall call) {
        return type.isCompatibleWith(call.getType()) && checkSameDay(call) && userId.equalsIgnoreCase(call.getUserId());
    }

    private boolean checkSameDay(RecentCall call) {
        calendar.setTimeInMillis(call.getDate());
        return year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH) && day == calendar.get(Calendar.DAY_OF_MONTH);
    }
    
    public final Collection<RecentCall> getCalls() {
        return calls;
    }
    
    public final RecentCall getLatest() {
        return calls.last();
    }

    public final int getCount() {
        return calls.size();
    }
}
