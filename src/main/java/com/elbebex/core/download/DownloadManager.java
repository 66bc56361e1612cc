/*
 * Runs downloads from one SQLite table, which is also the state shared between the calling threads
 * and two worker threads. enqueue inserts a pending row and calls start, and start hands the id to
 * the pool once. transfer claims the row by moving it from pending to running, streams the body
 * into the file while recording progress, and ends the row as done or failed. Every status change
 * is an update conditioned on the current status, so a pause or remove takes effect at the next
 * chunk. Each change notifies the cursor uri, and the end of a task broadcasts the completion
 * intent.
 */
package com.elbebex.core.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's store of download tasks, a table in its own database: the browser screens add to it, the
 * download list reads it, and it carries each task out on its own threads, over HTTP into the task's file.
 * A task's status is kept in the download provider's codes (190 pending, 192 running, 193 paused, 200
 * done, 400 failed); the status column of a query gives the public flags (1, 2, 4, 8, 16).
 */
public class DownloadManager {

    public static final int STATUS_PENDING = 190;
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED = 193;
    public static final int STATUS_SUCCESS = 200;
    public static final int STATUS_FAILED = 400;

    /** sent in the app when a task has ended, with its id, uri and (when it succeeded) local_uri */
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.elbebex.core.download.action.DOWNLOAD_COMPLETE";
    public static final String EXTRA_DOWNLOAD_ID = "extra_download_id";

    /** the list's cursors follow this uri */
    private static final Uri CONTENT_URI = Uri.parse("content://com.elbebex.core.download/downloads");
    private static final String TABLE = "downloads";
    private static final String[] COLUMNS = {"_id", "uri", "icon", "title",
            "CASE status WHEN 190 THEN 1 WHEN 192 THEN 2 WHEN 193 THEN 4 WHEN 200 THEN 8 ELSE 16 END AS status",
            "total_size", "bytes_so_far", "local_uri", "media_type"};

    /**
     * One helper for the whole process, made by the first DownloadManager under the class lock;
     * every instance and thread shares its database.
     */
    private static SQLiteOpenHelper sHelper;
    /**
     * Two worker threads, so at most two tasks transfer at once and the rest wait in the
     * executor's queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);
    /**
     * Ids handed to the executor whose work hasn't finished; this keeps a task from being started
     * twice, for example by startPending while it is still queued.
     */
    private static final Set<Long> sActive = Collections.synchronizedSet(new HashSet<Long>());

    private final Context mContext;

    public static class Query {
        /**
         * Defaults to 0, which query treats like any value other than 200.
         */
        private int mStatus;

        /** every task the app adds is one the user started, so all of them show in the list anyway */
        public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
            return this;
        }

        /** 200 (done) keeps the finished tasks, 192 (running) every other one: pending, running, paused or failed */
        public Query setFilterByStatus(int status) {
            mStatus = status;
            return this;
        }
    }

    public DownloadManager(Context context) {
        mContext = context.getApplicationContext();
        synchronized (DownloadManager.class) {
            if (sHelper == null) {
                sHelper = new SQLiteOpenHelper(mContext, "downloads.db", null, 1) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        // total_size starts at -1, meaning unknown, and bytes_so_far at 0, until a
                        // transfer learns the length.
                        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, "
                                + "icon TEXT, title TEXT, status INTEGER, total_size INTEGER DEFAULT -1, "
                                + "bytes_so_far INTEGER DEFAULT 0, local_uri TEXT, media_type TEXT)");
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                };
            }
        }
    }

    /** adds a task that fetches url into file and starts it */
    public long enqueue(String url, String title, String mediaType, File file) {
        ContentValues values = new ContentValues();
        values.put("uri", url);
        values.put("title", title);
        values.put("media_type", mediaType);
        values.put("local_uri", Uri.fromFile(file).toString());
        values.put("status", STATUS_PENDING);
        // insert answers -1 on failure; that id still goes to start, and its transfer finds no row
        // and returns.
        long id = sHelper.getWritableDatabase().insert(TABLE, null, values);
        changed();
        start(id);
        return id;
    }

    public Cursor query(Query query) {
        // There are only two buckets: finished tasks, or everything else, including paused and
        // failed ones.
        String where = query.mStatus == STATUS_SUCCESS ? "status = 200" : "status <> 200";
        Cursor cursor = sHelper.getReadableDatabase().query(TABLE, COLUMNS, where, null, null, null, "_id");
        // Lets the cursor's observers hear each notifyChange from changed, so the list can query
        // again.
        cursor.setNotificationUri(mContext.getContentResolver(), CONTENT_URI);
        return cursor;
    }

    /** forgets the tasks and deletes their files; a running one stops */
    public int remove(long... ids) {
        int count = 0;
        for (long id : ids) {
            Cursor cursor = sHelper.getReadableDatabase().query(TABLE, new String[]{"local_uri"}, "_id = ?",
                    new String[]{String.valueOf(id)}, null, null, null);
            // If the id has no row, or the row has no file uri, nothing on disk is deleted.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                new File(Uri.parse(cursor.getString(0)).getPath()).delete();
            }
            cursor.close();
            // Deleting the row is what stops a running transfer, because its next progress update
            // then matches no row.
            count += sHelper.getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
        }
        changed();
        return count;
    }

    /** a pending or running task stops where it is */
    public void pauseDownload(long id) {
        // Conditioned on the status, so pausing a finished or failed task changes nothing; a
        // running transfer notices at its next chunk.
        setStatus(id, STATUS_PAUSED, "status IN (190, 192)");
    }

    /** a paused or failed task goes on from where it stopped */
    public void resumeDownload(long id) {
        // start runs only when the row actually moved to pending, so resuming a running task does
        // nothing; transfer later asks for the bytes after the file's current length.
        if (setStatus(id, STATUS_PENDING, "status IN (193, 400)")) {
            start(id);
        }
    }

    /** starts the tasks left pending, or cut off while running (when the app was stopped) */
    public void startPending() {
        // A row left at 192 with no active id is a transfer that ended without finishing, such as
        // one cut off when the process died. It goes back to 190 so that transfer can claim it
        // again.
        Cursor cursor = sHelper.getReadableDatabase().query(TABLE, new String[]{"_id"}, "status IN (190, 192)",
                null, null, null, "_id");
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            // Skips tasks that this process is already running or has queued.
            if (!sActive.contains(id)) {
                setStatus(id, STATUS_PENDING, "status = 192");
                start(id);
            }
        }
        cursor.close();
    }

    private void start(final long id) {
        // Set.add answers false for an id already present, so a second start before the first has
        // ended does nothing.
        if (sActive.add(id)) {
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        transfer(id);
                    } finally {
                        // Removed whether transfer returns or throws, so the task can be started
                        // again later.
                        sActive.remove(id);
                    }
                }
            });
        }
    }

    private void transfer(long id) {
        Cursor cursor = sHelper.getReadableDatabase().query(TABLE, new String[]{"uri", "local_uri"}, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        // A removed task has no row, so url stays null and the transfer ends without touching
        // anything.
        String url = cursor.moveToFirst() ? cursor.getString(0) : null;
        String localUri = url != null ? cursor.getString(1) : null;
        cursor.close();
        // Claims the task: only a pending row becomes running, so a task paused while it was
        // queued, or already claimed by another thread, is left alone.
        if (url == null || !setStatus(id, STATUS_RUNNING, "status = 190")) {
            return;
        }
        File file = new File(Uri.parse(localUri).getPath());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Resumes from the bytes already in the file; a missing file has length 0, so the
            // download starts from the beginning.
            long done = file.length();
            if (done > 0) {
                connection.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = connection.getResponseCode();
            // Any code outside 2xx fails the task, for example 416 for a range that starts past
            // the end.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            // A 200 answer to a range request means the server sent the whole body, so the file is
            // rewritten from the start; only 206 keeps the existing bytes.
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                done = 0;
            }
            long length = connection.getContentLength();
            ContentValues values = new ContentValues();
            // Content-Length counts only the bytes still to come, so the total adds what is
            // already on disk: 400 done plus 600 sent gives 1000. An unknown length stays -1.
            values.put("total_size", length < 0 ? -1 : done + length);
            values.put("bytes_so_far", done);
            update(id, values, "status = 192");
            InputStream in = connection.getInputStream();
            // Appends only when resuming; otherwise the file is truncated.
            OutputStream out = new FileOutputStream(file, done > 0);
            try {
                byte[] buffer = new byte[32 * 1024];
                long notified = System.currentTimeMillis();
                int n;
                // Every chunk records progress in the row, and that update also checks that the
                // task is still running.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    values = new ContentValues();
                    values.put("bytes_so_far", done);
                    // no row left running: the task was paused or removed
                    if (sHelper.getWritableDatabase().update(TABLE, values, "_id = ? AND status = 192",
                            new String[]{String.valueOf(id)}) == 0) {
                        return;
                    }
                    // Notifies the UI at most about once a second, though the row itself is
                    // updated on every chunk.
                    if (System.currentTimeMillis() - notified > 1000) {
                        notified = System.currentTimeMillis();
                        changed();
                    }
                }
            } finally {
                // The early return for a paused or removed task still closes both streams here,
                // and it leaves the partial file in place for a resume.
                out.close();
                in.close();
            }
            values = new ContentValues();
            values.put("status", STATUS_SUCCESS);
            // The final size is the number of bytes actually written, which replaces -1 when no
            // length was given.
            values.put("total_size", done);
            // The task ends as done only if it is still running, so a pause after the last chunk
            // keeps it paused and sends no broadcast.
            if (update(id, values, "status = 192")) {
                finished(id, url, localUri);
            }
        } catch (IOException e) {
            // A network or file error fails the task and broadcasts with no local_uri; a paused or
            // removed task, whose row is no longer at 192, stays as it is and broadcasts nothing.
            if (setStatus(id, STATUS_FAILED, "status = 192")) {
                finished(id, url, null);
            }
        }
    }

    private boolean setStatus(long id, int status, String when) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        return update(id, values, when);
    }

    private boolean update(long id, ContentValues values, String when) {
        // when is appended as SQL text, and the callers here pass only fixed conditions; the id
        // goes in as a bound argument.
        boolean updated = sHelper.getWritableDatabase().update(TABLE, values, "_id = ? AND " + when,
                new String[]{String.valueOf(id)}) > 0;
        if (updated) {
            changed();
        }
        return updated;
    }

    private void changed() {
        // A null observer means every observer registered on the uri hears the change.
        mContext.getContentResolver().notifyChange(CONTENT_URI, null);
    }

    private void finished(long id, String url, String localUri) {
        Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
        intent.putExtra(EXTRA_DOWNLOAD_ID, id);
        intent.putExtra("uri", url);
        intent.putExtra("local_uri", localUri);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
