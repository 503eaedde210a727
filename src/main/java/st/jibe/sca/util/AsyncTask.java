package st.jibe.sca.util;

import java.util.concurrent.Executor;

/**
 * The platform AsyncTask with untyped parameters, progress and result, for tasks that pass
 * objects of several kinds. EXECUTOR runs tasks in parallel, where a plain execute runs them one
 * at a time.
 */
public abstract class AsyncTask extends android.os.AsyncTask<Object, Object, Object> {

    /** The shared thread pool, so that a long task does not hold up the others. */
    public static final Executor EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;
}
