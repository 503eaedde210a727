/*
 * Runs video scaling in a separate Android service reached over IPC. transcode fills a fixed
 * ffmpeg argument array, starts and binds the service, and blocks on a latch until a connection
 * callback fires. It then hands the arguments to the service and returns after a short pause.
 * Progress is judged afterwards by polling getProgress, which rereads the file named by
 * LoadJNI.a() each time: once for the input duration, then for the latest time= value or an exit
 * or error marker. Polling state (retries, last file size, stall count, duration) is kept in
 * fields from one call to the next. stop signals exit, then unbinds and stops the service.
 */
package st.jibe.sca.util.scale;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.netcompss.ffmpeg4android.FFMpegRemoteServiceBridge;
import com.netcompss.ffmpeg4android.IFfmpgefRemoteServiceBridge;
import com.netcompss.loader.LoadJNI;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import st.jibe.sca.util.helpers.IoUtils;

/**
 * Implementation of {@link Transcoder} interface using FFMPEG.
 */
public class FfmpegTranscoder implements Transcoder {

    private static final String TAG = FfmpegTranscoder.class.getCanonicalName();

    /**
     * Number of getProgress calls that return 0 while no duration can be read, before a fixed
     * three-minute duration is assumed.
     */
    private final int MAX_RETRIES = 6;

    private Context context;

    /**
     * Indices 3, 9, 11 and 12 are placeholders that setCommandArgs overwrites for each request;
     * the other tokens stay fixed.
     */
    private String[] command = { "ffmpeg", "-y", "-i", "(input file)", "-strict", "experimental", "-vcodec", "mpeg4",
        "-b:v", "(bit rate)", "-s", "(width)x(height)", "(output file)" };
    private IFfmpgefRemoteServiceBridge remoteService;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SS");

    /**
     * Millisecond time of midnight in the fixed year. Subtracting it from a time parsed and moved
     * into the same year leaves that time's offset in milliseconds. It stays -1 if the parse
     * fails.
     */
    private long timeRef = -1;

    private int lastProgress = 0;
    /**
     * Starts at -1, so the first readable size, even 0, counts as growth.
     */
    private long lastLogSize = -1;
    /**
     * Consecutive polls in which the file did not grow; above 16, getProgress reports completion.
     */
    private int stalledCount = 0;
    private FfmpegServiceConnection connection;
    /**
     * Replaced by bindService on each fresh bind, so every transcode that binds waits for its own
     * connection.
     */
    private CountDownLatch boundLatch = new CountDownLatch(1);

    private int retryCount = 0;

    /**
     * Duration text read from the file, or the fallback; null until one is set.
     */
    private String duration = null;

    public FfmpegTranscoder(final Context context) {
        this.context = context;
        try {
            Date d = timeFormat.parse("00:00:00.00");
            d.setYear(112);
            timeRef = d.getTime();
        } catch (ParseException e) {
            Log.w(TAG, "failed to set mTimeRef");
        }
    }

    private void setCommandArgs(final TranscodeRequest request) {
        command[3] = request.input;
        command[9] = String.valueOf(request.bitrate);
        // For example, 720 and 480 give "720x480"; Locale.US keeps the digits ASCII.
        command[11] = String.format(Locale.US, "%dx%d", request.width, request.height);
        command[12] = request.output;
    }

    @Override
    public final boolean transcode(final TranscodeRequest request) {
        boolean result = false;
        setCommandArgs(request);
        String commandStr = TextUtils.join(" ", command);
        Log.d(TAG, "ffmpeg command: " + commandStr);

        // Starting the service as well as binding it keeps it alive after unbinding, until
        // stopService runs.
        startService();
        // Binds only when no connection exists, so a later transcode on the same instance reuses
        // the earlier binding and its already released latch.
        bindService();

        try {
            // Connection callbacks arrive on the main thread, so this wait must run on a
            // background thread, as VideoScaleTask does.
            boundLatch.await();
        } catch (InterruptedException e1) {
            Log.e(TAG, "Exception waiting for remote service latch", e1);
        }

        // connection is set as soon as bindService runs, so a non-null connection does not prove
        // remoteService is non-null; remoteService itself is checked.
        if (remoteService == null) {
            Log.e(TAG, "Cannot invoke service, service not bound");
        } else {
            try {
                remoteService.runTranscoding(command);

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // True only means the call returned without a RemoteException; completion is
                // judged later from the file through getProgress.
                result = true;
            } catch (DeadObjectException doe) {
                // the remote service is gone: report failure
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    @Override
    public final int getProgress() {
        int progress = 0;
        String currentTimeStr = "";
        long currentVkLogSize = 0;

        // Example: the first six polls without a Duration line each return 0. The seventh sets
        // "00:03:00.00" and resets retryCount.
        if (duration == null) {
            String dur = getDuration();
            Log.d(TAG, "dur: " + dur);
            if (dur != null && !dur.equals("") && !dur.equals("null")) {
                // Reads the file a second time rather than reusing dur.
                duration = getDuration();
                Log.d(TAG, "Got real duration: " + duration);
            } else {
                if (retryCount < MAX_RETRIES) {
                    retryCount++;
                    return progress;
                } else {
                    retryCount = 0;
                    duration = "00:03:00.00";
                    Log.w(TAG, "setting fake durationOfCurrent (Cant get from file): " + duration);
                }
            }
        }

        if (duration == null) {
            // could not get the duration: skip
        } else {
            // getLogSize returns -1 for an unreadable file, which never exceeds lastLogSize, so
            // that poll counts as a stall.
            currentVkLogSize = getLogSize();
            if (currentVkLogSize > lastLogSize) {
                // It looks like it is still working fine
                lastLogSize = currentVkLogSize;
                stalledCount = 0;
                Log.d(TAG, "currentVkLogSize: " + currentVkLogSize);
            } else {
                Log.w(TAG, "Looks like Vk log is not increasing in size");
                stalledCount++;
            }

            currentTimeStr = getCurrentTime();
            Log.d(TAG, "currentTimeStr: " + currentTimeStr);

            // An error line ends the job whether or not progress was computed before it.
            if (currentTimeStr.equals("exit")) {
                progress = 100;
            } else if (currentTimeStr.equals("error")) {
                progress = -1;
            } else if (stalledCount > 16) {
                Log.e(TAG, "VK log is not changing in size, and no exit token found");
                progress = 100;
            } else {
                Date d;
                try {
                    d = timeFormat.parse(duration);
                    Date d2 = timeFormat.parse(currentTimeStr);
                    d2.setYear(112);
                    d.setYear(112);

                    // Example: duration "00:02:00.00" gives diff 120000 and time "00:00:30.00"
                    // gives diff2 30000, so progress is 25.
                    long diff = d.getTime() - timeRef;
                    long diff2 = d2.getTime() - timeRef;
                    progress = Math.round(((float)diff2 / (float)diff) * 100);
                    // Capping at 99 leaves 100 to the exit marker or a stall, which the caller
                    // treats as finished.
                    if (progress >= 100) {
                        Log.w(TAG, "progress is 100, but can't find exit in the log, probably fake progress, still running...");
                        progress = 99;
                    }
                    lastProgress = progress;
                } catch (ParseException e) {
                    // On a parse failure, progress stays 0.
                    Log.w(TAG, e.getMessage());
                }
            }
        }
        return progress;
    }

    /**
     * Scans from the start for the first line holding both "Duration:" and ", start". Skipping 10
     * characters drops "Duration: ", so "Duration: 00:01:30.05, start: 0.0" yields "00:01:30.05".
     * Returns null if no line matches or the file cannot be read.
     */
    private static String getDuration() {
        RandomAccessFile rndAccLog = null;
        try {
            rndAccLog = new RandomAccessFile(LoadJNI.a(), "r");
            String lineStr = null;
            while ((lineStr = rndAccLog.readLine()) != null) {
                int startLoc = lineStr.indexOf("Duration:");
                int endLoc = lineStr.indexOf(", start");
                if (startLoc != -1 && endLoc != -1) {
                    lineStr = lineStr.substring(startLoc + 10, endLoc);
                    return lineStr;
                }
            }
        } catch (final FileNotFoundException e) {
            Log.w(TAG, e.getMessage());
        } catch (final IOException e) {
            Log.w(TAG, e.getMessage());
        } finally {
            IoUtils.closeQuietly(rndAccLog);
        }
        return null;
    }

    @Override
    public final void forceStop() {
        if (this.remoteService == null) {
            Log.e(TAG, "Remote service is null, can't force stop");
        } else {
            try {
                // Any exception, not only DeadObjectException, is logged and ignored.
                this.remoteService.fexit();
            } catch (Exception e) {
                Log.w(TAG, "DeadObject Exception after fexit()");
            }
        }
    }

    @Override
    public final void stop() {
        // The exit signal is sent while still bound, because unbindService clears remoteService.
        forceStop();
        unbindService();
        stopService();
    }

    private static String getCurrentTime() {
        RandomAccessFile rndAccLog = null;

        // Returned when no line in the read range matches.
        String result = "00:00:00.00";
        try {
            long length = 0;

            rndAccLog = new RandomAccessFile(LoadJNI.a(), "r");
            length = rndAccLog.length();
            // Only the last 100 bytes are read, so the first line may be partial. Files shorter
            // than that are read whole.
            if (length >= 100) {
                length = length - 100;
            } else {
                length = 0;
            }

            rndAccLog.seek(length);

            String lineStr = null;
            // Later lines override earlier ones, so the last matching line decides the result.
            while ((lineStr = rndAccLog.readLine()) != null) {
                int startLoc = lineStr.indexOf("time=");
                int endLoc = lineStr.indexOf("bitrate=");
                if (startLoc != -1 && endLoc != -1) {
                    // endLoc - 1 drops the character just before "bitrate="; the result is also
                    // trimmed on return.
                    lineStr = lineStr.substring(startLoc + 5, endLoc - 1);
                    result = lineStr;
                } else if (lineStr.startsWith("ffmpeg4android: 0")) { // Exit found at normal termination
                    result = "exit";
                } else if (lineStr.startsWith("ffmpeg4android: 1")) {
                    Log.w(TAG, "error line: " + lineStr);
                    Log.w(TAG, "Looks like error in the log");
                    result = "error";
                }
            }
        } catch (final FileNotFoundException e) {
            Log.w(TAG, e.getMessage());
        } catch (final IOException e) {
            Log.w(TAG, e.getMessage());
        } finally {
            IoUtils.closeQuietly(rndAccLog);
        }
        return result.trim();
    }

    private void startService() {
        Intent intent = new Intent(context, FFMpegRemoteServiceBridge.class);
        context.startService(intent);
    }

    private void stopService() {
        Intent intent = new Intent(context, FFMpegRemoteServiceBridge.class);
        context.stopService(intent);
    }

    private void bindService() {
        if (this.connection == null) {
            this.connection = new FfmpegServiceConnection();
            // A fresh latch makes transcode wait for this binding's callback, not an earlier one.
            this.boundLatch = new CountDownLatch(1);

            Intent intent = new Intent(context, FFMpegRemoteServiceBridge.class);
            context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindService() {
        if (connection != null) {
            context.unbindService(connection);

            // unbindService does not trigger onServiceDisconnected, so both fields are cleared
            // here.
            connection = null;
            remoteService = null;
        }
    }

    private static long getLogSize() {
        RandomAccessFile rndAccLog = null;
        // Stays -1 when the file cannot be opened or measured.
        long length = -1;
        try {
            rndAccLog = new RandomAccessFile(LoadJNI.a(), "r");
            length = rndAccLog.length();
        } catch (final FileNotFoundException e) {
            Log.w(TAG, e.getMessage());
        } catch (final IOException e) {
            Log.w(TAG, e.getMessage());
        } finally {
            IoUtils.closeQuietly(rndAccLog);
        }
        return length;
    }

    /**
     * Class related to ffmpeg service.
     */
    public final class FfmpegServiceConnection implements ServiceConnection {

        @Override
        public final void onServiceConnected(ComponentName className, final IBinder service) {
            remoteService = IFfmpgefRemoteServiceBridge.Stub.asInterface(service);
            boundLatch.countDown();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            remoteService = null;
            boundLatch.countDown();
        }
    }
}
