/*
 * Shows a play/pause button, a seek bar running 0 to 1000 and two time labels, and keeps them in
 * step with a PanelController. The controller's getStartId value is used as the total time and
 * getEndId as the current position, both in milliseconds. updateProgress turns them into a
 * per-mille bar position and formatted labels. Button clicks and seek drags call back into the
 * controller, and a tracking flag set during a drag stops refresh from moving the bar under the
 * user's finger.
 */
package st.jibe.sca.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

import st.jibe.sca.R;
import st.jibe.sca.util.DeviceUtils;

/**
 * A view with a play/pause button, a seek bar and time labels that drives a
 * {@link PanelController} and reflects its playback state.
 */
public class MediaSlideController extends FrameLayout {
    private Context context;
    private PanelController transportController;
    private ImageButton playPauseButton;
    private SeekBar seekBar;
    private TextView durationView;
    private TextView currentTimeView;
    private StringBuilder formatBuilder;
    private Formatter formatter;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, updateProgress leaves
     * the bar and labels alone so a drag is not overwritten.
     */
    private boolean tracking;

    public MediaSlideController(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated layout to this view, which initViews needs before its findViewById
        // lookups.
        inflater.inflate(R.layout.media_controller, this, true);
        initViews();
    }

    /**
     * Does not inflate the layout or call initViews, so every child view field stays null and the
     * null checks in updateProgress and updatePlayPauseIcon skip their view updates.
     */
    public MediaSlideController(Context context) {
        super(context);
        this.context = context;
    }

    public void setMediaSlideTransportController(PanelController controller) {
        transportController = controller;
        // Shows the icon for the new controller's state at once rather than waiting for the next
        // refresh.
        updatePlayPauseIcon();
    }

    /**
     * Finds the inflated child views and wires up their listeners.
     */
    private void initViews() {
        playPauseButton = (ImageButton) findViewById(R.id.pause);
        playPauseButton.requestFocus();
        playPauseButton.setOnClickListener(playPauseClickListener);

        seekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        seekBar.setOnSeekBarChangeListener(seekChangeListener);
        // The bar works in per-mille of the total time: 1000 steps whatever the media length,
        // converted in updateProgress and onProgressChanged.
        seekBar.setMax(1000);

        durationView = (TextView) findViewById(R.id.time);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        formatBuilder = new StringBuilder();
        // The Formatter appends into formatBuilder, so formatTime must clear the builder before
        // each use.
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    public final void refresh() {
        updateProgress();
        updatePlayPauseIcon();
    }

    /**
     * Format time into string to be displayed
     * 
     * @param timeMs
     *            time in milliseconds
     * @return string representing given time
     */
    private String formatTime(int timeMs) {
        // Truncates to whole seconds; e.g. 3725000 ms gives 3725 s, so 1 hour, 2 minutes and 5
        // seconds, shown as 1:02:05, while 65000 ms has no hours and gives 01:05.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = (totalSeconds / 3600);

        // Without this reset the new text would be appended to the previous result.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
            : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Update progress bar to reflect current time
     * 
     * @return the current playback time in milliseconds
     */
    private long updateProgress() {
        // Returns 0 without touching the views when no controller is set or the user is dragging
        // the bar.
        if (transportController == null || tracking) {
            return 0;
        }

        long endTime = transportController.getEndId();
        long standardTime = transportController.getStartId();
        if (seekBar != null) {
            if (standardTime > 0) {
                // Scales the position to 0..1000; e.g. 30000 ms of a 120000 ms total gives 250.
                // The 1000L factor keeps the product in long arithmetic, and the zero check on the
                // total avoids dividing by zero.
                long pos = 1000L * endTime / standardTime;
                seekBar.setProgress((int) pos);
            } else {
                seekBar.setProgress(0);
            }
        }

        if (durationView != null) {
            // Both times are cast to int before formatting, so they are taken as int milliseconds.
            durationView.setText(formatTime((int) standardTime));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatTime((int) endTime));
        }

        return endTime;
    }

    private void updatePlayPauseIcon() {
        if (playPauseButton != null) {
            // A true isLoaded shows the pause icon, false the play icon.
            boolean isPlaying = transportController.isLoaded();
            if (isPlaying) {
                playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
            } else {
                playPauseButton.setImageResource(android.R.drawable.ic_media_play);
            }
        }
    }

    private void togglePlayPause() {
        if (transportController == null) {
            return;
        }
        // Calls reset when isLoaded is true and isAvailable otherwise, then redraws the icon from
        // the controller's new state.
        if (transportController.isLoaded()) {
            transportController.reset();
        } else {
            transportController.isAvailable();
        }
        updatePlayPauseIcon();
    }

    private OnClickListener playPauseClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayPause();
        }
    };

    private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            tracking = true;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Ignores programmatic changes such as setProgress from updateProgress, so only user
            // drags seek.
            if (!fromUser) {
                return;
            }

            long totalTime = transportController.getStartId();
            // Inverse of the scaling in updateProgress; e.g. progress 250 of a 120000 ms total
            // gives 30000 ms, which goes to setTab and is shown at once in the current-time label.
            long time = (totalTime * progress) / 1000;
            transportController.setTab((int) time);
            if (currentTimeView != null) {
                currentTimeView.setText(formatTime((int) time));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
            // Clears the flag first so updateProgress is no longer skipped and the bar moves to
            // the controller's reported position.
            tracking = false;
            updateProgress();
            updatePlayPauseIcon();
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        // Below ICS the event is left as it is and super is not called.
        if (DeviceUtils.isIcsOrLater()) {
            super.onInitializeAccessibilityEvent(event);
            event.setClassName(MediaSlideController.class.getName());
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        if (DeviceUtils.isIcsOrLater()) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Reports this class name to accessibility services, on ICS and later only, as the
            // event method does.
            info.setClassName(MediaSlideController.class.getName());
        }
    }

}
