/*
 * Runs as a foreground Android service that keeps uploading pending records from a database opened
 * through another package's context, and deletes the rows that the cleaning queries return
 * together with their files on disk. onStartCommand posts six self-rescheduling runnables on
 * main-thread handlers: an info sync loop every 6 s, an image sync loop every 3 s and four
 * cleaning loops every 10 s. Each tick calls a getter that queries its own DatabaseHelper on the
 * main thread and packs the last returned row into a delimited string. It then hands any non-empty
 * string to an AsyncTask that does the network or file work off the main thread. Upload tasks sign
 * a short-lived JWT and post multipart form data, then mark the row synced or failed from the JSON
 * reply on the main thread.
 */
package com.example.syncdatacli_smarteyes.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.example.syncdatacli_smarteyes.MainActivity;
import com.example.syncdatacli_smarteyes.R;
import com.example.syncdatacli_smarteyes.helppers.DatabaseHelper;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SyncService extends Service {

    /**
     * Used both to create the notification channel and to build the foreground notification; the
     * two must match or the notification has no channel on API 26 and later.
     */
    public static final String CHANNEL_ID = "SERVICE SYNC DATA";
    /**
     * Context of the other package; every DatabaseHelper below is constructed with it.
     */
    private Context sharedContext;
    /**
     * One helper per loop and per task type; each getter closes its helper after reading rows and
     * each task closes its own after writing. All stay null if onCreate cannot get the package
     * context, and the null checks below turn that into idle ticks.
     */
    DatabaseHelper database_helper_getDataImageNotSync;
    DatabaseHelper database_helper_getDataNotSync;
    DatabaseHelper database_helper_getCreatedFileInfoToDelete;
    DatabaseHelper database_helper_getCreatedFileInfoNotSyncToDelete;
    DatabaseHelper database_helper_getCreatedFileImageNotSyncToDelete;
    DatabaseHelper database_helper_getCreatedFileImageToDelete;
    DatabaseHelper database_helper_AsyncTaskNetwork;
    /**
     * Hold the last record string built by getDataNotSync and getDataImageNotSync; they are reset
     * to empty when a query returns no rows and otherwise keep their previous value between ticks.
     */
    String strData = "", strDataImage = "";
    DatabaseHelper database_helper_AsyncTaskCleanInfo;
    DatabaseHelper database_helper_AsyncTaskCleanInfoNotSync;
    DatabaseHelper database_helper_AsyncTaskCleanImageNotSync;
    DatabaseHelper database_helper_AsyncTaskCleanImage;
    DatabaseHelper database_helper_AsyncTaskNetworkImageSync;
    /**
     * Signing key for every JWT this service creates; its bytes are the HS256 key, so whoever
     * verifies the token needs the same bytes.
     */
    public static final String KEY = "JWT_SECRET_PLACEHOLDER";

    /**
     * Each Handler is created without a looper argument while the service is constructed on the
     * main thread, so it binds to the main looper and every scheduled runnable, including the
     * database getters, runs on the main thread.
     */
    private Handler handlerSyncData = new Handler();
    private Handler handlerSyncDataImage = new Handler();
    private Handler handlerCleanDbAndFile = new Handler();
    private Handler handlerCleanDBAndImageFile = new Handler();
    private Handler handlerCleanDbAndFileNotSync = new Handler();
    private Handler handlerCleanDBAndImageFileNotSync = new Handler();
    /**
     * Used only by startChange2To0.
     */
    private Handler handlerChange2To0 = new Handler();

    private boolean isDoneSyncInfo = false;
    private boolean isDoneSyncImage = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // createPackageContext throws when the package cannot be found; the catch then leaves
        // every helper null, so the loops keep ticking but find nothing to sync or clean.
        try {
            // The database lives in the companion app's package
            sharedContext = createPackageContext("com.example.myapplication",Context.CONTEXT_INCLUDE_CODE);
            if(sharedContext==null)
            {
                return;
            }
            database_helper_getDataImageNotSync = new DatabaseHelper(sharedContext);
            database_helper_getDataNotSync = new DatabaseHelper(sharedContext);
            database_helper_getCreatedFileInfoToDelete = new DatabaseHelper(sharedContext);
            database_helper_getCreatedFileInfoNotSyncToDelete = new DatabaseHelper(sharedContext);
            database_helper_getCreatedFileImageNotSyncToDelete = new DatabaseHelper(sharedContext);
            database_helper_getCreatedFileImageToDelete = new DatabaseHelper(sharedContext);
            database_helper_AsyncTaskNetwork = new DatabaseHelper(sharedContext);
            database_helper_AsyncTaskCleanInfo = new DatabaseHelper(sharedContext);
            database_helper_AsyncTaskCleanInfoNotSync = new DatabaseHelper(sharedContext);
            database_helper_AsyncTaskCleanImageNotSync = new DatabaseHelper(sharedContext);
            database_helper_AsyncTaskCleanImage = new DatabaseHelper(sharedContext);
            database_helper_AsyncTaskNetworkImageSync = new DatabaseHelper(sharedContext);
        }
        catch (Exception e)
        {
            Log.e("SYNCDATA ERROR CONTEXT",e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("SYNC SERVICE","START SERVICE");
        // The channel must exist before the notification is posted on API 26 and later; creating
        // it on each start command does not add a second channel, since the ID is reused.
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);

        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("DỊCH VỤ ĐỒNG BỘ DỮ LIỆU TRUNG TÂM")
                .setContentText("SERVICE IS RUNNING")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentIntent(pendingIntent)
                .build();
        // Promotes the service to the foreground with notification ID 1, keeping the ongoing
        // notification shown while the loops run.
        startForeground(1, notification);

        // Sleeps two seconds on the main thread before scheduling; the first ticks then follow
        // after their own delays, 3 s for images, 6 s for info and 10 s for each cleaning loop.
        // Each call to onStartCommand adds a fresh chain on every handler, so repeated start
        // commands run the loops more than once per interval.
        try {
            Thread.sleep(2000);
            startSyncData();
            startSyncDataImage();
            startCleanDdAndFile();
            startCleanDdAndFileNotSync();
            startCleanDdAndImage();
            startCleanDdAndImageFileNotSync();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // delivers a null intent, which this method never reads.
        return START_STICKY;
    }

    /**
     * Every 10 s, reads one row from the info cleaning query and hands it to AsyncTaskCleanInfo;
     * only that one row, the last the cursor returns, is cleaned per tick.
     */
    private void startCleanDdAndFile() {
        handlerCleanDbAndFile.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("SERVICE", "TIMER startCleanDdAndFile RUNNING");
                // Reschedule first so the loop keeps running
                startCleanDdAndFile();

                String strCreatedToDelete = getCreatedFileInfoToDelete();
                // The getter returns an empty string rather than null, so the empty check is what
                // skips the task; otherwise the string has the three '|' parts the task expects.
                if(strCreatedToDelete != null && !strCreatedToDelete.trim().isEmpty() && strCreatedToDelete.length() > 0) {
                    new AsyncTaskCleanInfo().execute(strCreatedToDelete);
                }
                else
                {
                    Log.e("SERVICE", "NOT CLEAN");
                }
            }
        }, 10000);

    }

    /**
     * Same 10-second loop as startCleanDdAndFile, but driven by the not-synced info cleaning query
     * and AsyncTaskCleanInfoNotSync.
     */
    private void startCleanDdAndFileNotSync() {
        handlerCleanDbAndFileNotSync.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("SERVICE", "TIMER startCleanDdAndFile NOT SYNC RUNNING");
                startCleanDdAndFileNotSync();

                String strCreatedToDelete = getCreatedFileInfoNotSyncToDelete();
                if(strCreatedToDelete != null && !strCreatedToDelete.trim().isEmpty() && strCreatedToDelete.length() > 0) {
                    new AsyncTaskCleanInfoNotSync().execute(strCreatedToDelete);
                }
                else
                {
                    Log.e("SERVICE", "NOT CLEAN");
                }
            }
        }, 10000);
    }

    /**
     * 10-second loop for image rows from the not-synced image cleaning query;
     * AsyncTaskCleanImageNotSync deletes each row and its _face.jpg file.
     */
    private void startCleanDdAndImageFileNotSync() {
        handlerCleanDBAndImageFileNotSync.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("SERVICE", "TIMER startCleanDdAndIMAGE NOT SYNC RUNNING");
                startCleanDdAndImageFileNotSync();

                String strCreatedToDelete = getCreatedFileImageNotSyncToDelete();
                if(strCreatedToDelete != null && !strCreatedToDelete.trim().isEmpty() && strCreatedToDelete.length() > 0) {
                    new AsyncTaskCleanImageNotSync().execute(strCreatedToDelete);
                }
                else
                {
                    Log.e("SERVICE", "NOT CLEAN");
                }
            }
        }, 10000);

    }

    // Returns "id|device|time" of the last row to clean, or "" if none
    private String getCreatedFileInfoToDelete() {
        // The loop overwrites Created on every row, so with rows of id 5 and 6 the result is built
        // from row 6 only; earlier rows wait for later ticks.
        String Created = "";
        if(database_helper_getCreatedFileInfoToDelete != null) {
            // Only the first three columns of cleanDBAndFileInfo's rows are read, each as a
            // string.
            Cursor cursor = database_helper_getCreatedFileInfoToDelete.cleanDBAndFileInfo();
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Created = cursor.getString(0).toString();
                    Created += "|";
                    Created += cursor.getString(1).toString();
                    Created += "|";
                    Created += cursor.getString(2).toString();
                }
                cursor.close();
                // The helper is closed only when rows were found; on an empty result just the
                // cursor is closed.
                database_helper_getCreatedFileInfoToDelete.close();
            }
            else {cursor.close();}
            Log.e("CLEAN", Created);
            return Created;
        }
        else{return "";}

    }

    /**
     * Same packing as getCreatedFileInfoToDelete, id|device|time from columns 0 to 2 of the last
     * row, taken from the not-synced info cleaning query.
     */
    private String getCreatedFileInfoNotSyncToDelete() {
        String Created = "";
        if(database_helper_getCreatedFileInfoNotSyncToDelete != null) {
            Cursor cursor = database_helper_getCreatedFileInfoNotSyncToDelete.cleanDBAndFileInfoNotSync();
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Created = cursor.getString(0).toString();
                    Created += "|";
                    Created += cursor.getString(1).toString();
                    Created += "|";
                    Created += cursor.getString(2).toString();
                }
                cursor.close();
                database_helper_getCreatedFileInfoNotSyncToDelete.close();
            }
            else {cursor.close();}
            Log.e("CLEAN INFO NOT SYNC", Created);
            return Created;
        }
        else{return "";}

    }

    /**
     * Same id|device|time packing, taken from the not-synced image cleaning query; the last row
     * wins.
     */
    private String getCreatedFileImageNotSyncToDelete() {
        String Created = "";
        if(database_helper_getCreatedFileImageNotSyncToDelete != null) {
            Cursor cursor = database_helper_getCreatedFileImageNotSyncToDelete.cleanDBAndFileImageNotSync();
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Created = cursor.getString(0).toString();
                    Created += "|";
                    Created += cursor.getString(1).toString();
                    Created += "|";
                    Created += cursor.getString(2).toString();
                }
                cursor.close();
                database_helper_getCreatedFileImageNotSyncToDelete.close();
            }
            else {cursor.close();}
            Log.e("CLEAN IMAGE NOT SYNC", Created);
            return Created;
        }
        else{return "";}

    }

    @Override
    public void onDestroy() {
        // Removing pending runnables stops each loop from rescheduling; AsyncTasks already running
        // are not cancelled and can still write to the database and close their helpers after
        // this.
        handlerSyncData.removeCallbacksAndMessages(null);
        handlerSyncDataImage.removeCallbacksAndMessages(null);
        handlerCleanDbAndFile.removeCallbacksAndMessages(null);
        handlerCleanDBAndImageFile.removeCallbacksAndMessages(null);
        handlerCleanDbAndFileNotSync.removeCallbacksAndMessages(null);
        handlerCleanDBAndImageFileNotSync.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26 (O); on older versions the builder ignores
        // the channel ID and nothing needs creating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * 10-second loop for image rows from the image cleaning query, handled by AsyncTaskCleanImage.
     */
    private void startCleanDdAndImage() {
        handlerCleanDBAndImageFile.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("SERVICE", "TIMER startCleanDdAndFile RUNNING");
                startCleanDdAndImage();

                String strCreatedToDelete = getCreatedFileImageToDelete();
                if(strCreatedToDelete != null && !strCreatedToDelete.trim().isEmpty() && strCreatedToDelete.length() > 0) {
                    new AsyncTaskCleanImage().execute(strCreatedToDelete);
                }
                else
                {
                    Log.e("SERVICE", "NOT CLEAN");
                }
            }
        }, 10000);

    }

    /**
     * Packs id|device|time of the last row from the image cleaning query, the layout
     * AsyncTaskCleanImage splits on '|'.
     */
    private String getCreatedFileImageToDelete() {
        String Created = "";
        if(database_helper_getCreatedFileImageToDelete != null) {
            Cursor cursor = database_helper_getCreatedFileImageToDelete.cleanDBAndFileImage();
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Created = cursor.getString(0).toString();
                    Created += "|";
                    Created += cursor.getString(1).toString();
                    Created += "|";
                    Created += cursor.getString(2).toString();
                }
                cursor.close();
                database_helper_getCreatedFileImageToDelete.close();
            }
            else {cursor.close();}
            Log.e("CLEAN", Created);
            return Created;
        }
        else{return "";}

    }

    /**
     * Treats one successful ping as connectivity: the process exit code is 0 only when a reply
     * came back. The host comes from the ping.host system property with a fixed default. It blocks
     * until ping exits and throws IOException if the process cannot start, so both callers run it
     * in doInBackground.
     */
    public boolean isConnected() throws InterruptedException, IOException
    {
        String command = "ping -c 1 " + System.getProperty("ping.host", "google.com");
        return (Runtime.getRuntime().exec(command).waitFor() == 0);
    }

    /**
     * Posts a single log call after 2 s; unlike the other start methods it does not re-post
     * itself.
     */
    private void startChange2To0() {
        handlerChange2To0.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("SERVICE", "startChange2To0 RUNNING");
            }
        }, 2000);
    }


    /**
     * Every 6 s, packs the last unsynced info row and queues AsyncTaskNetwork for it. The tick
     * does not wait for the previous task, so while an upload is pending, later ticks can queue
     * the same row again.
     */
    public void startSyncData() {
        handlerSyncData.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("SERVICE", "TIMER RUNNING");
                // Reschedule first so the loop keeps running
                startSyncData();
                String strDataNotSync = getDataNotSync();

                // The connection check runs in the task, off the main thread
                if(!strDataNotSync.equals("")) {
                    // AsyncTask.execute runs tasks one at a time on a shared background thread, so
                    // uploads and cleanups queue behind each other.
                    new AsyncTaskNetwork().execute(strDataNotSync);
                }
                else {
                    Log.e("SYNCDATA strDataNotSync","NULL");
                }
            }
        }, 6000);
    }

    /**
     * Every 3 s, reads the last unsynced image row and queues AsyncTaskNetworkImageSync for it.
     */
    private void startSyncDataImage() {
        handlerSyncDataImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("SERVICE", "TIMER RUNNING SYNCIMAGE");
                startSyncDataImage();
                String strDataNotSync = getDataImageNotSync();

                // The connection check runs in the task, off the main thread
                if(!strDataNotSync.equals("")) {
                    new AsyncTaskNetworkImageSync().execute(strDataNotSync);
                }
                else {
                    Log.e("SYNCIMAGE strDataNotSync","NULL");
                }
            }
        }, 3000);
    }

    // Returns "device|time|path" of the last unsynced image row
    private String getDataImageNotSync() {
        // When the helper is null, strDataImage keeps its initial empty value and that is
        // returned.
        if(database_helper_getDataImageNotSync != null) {
            Cursor cursor = database_helper_getDataImageNotSync.getRecordImageNotSync();
            if(cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Columns 1, 2 and 3 are taken, skipping column 0; the task uses part 0 as
                    // device, part 1 as a yyyy-MM-dd HHmmss time and part 2 as a relative image
                    // path. As in the cleaning getters, the last row wins.
                    strDataImage = cursor.getString(1).toString();
                    strDataImage += "|";
                    strDataImage += cursor.getString(2).toString();
                    strDataImage += "|";
                    strDataImage += cursor.getString(3).toString();
                }
                cursor.close();
                database_helper_getDataImageNotSync.close();
            }
            else {strDataImage = ""; cursor.close();}
        }
        return strDataImage;
    }

    // Returns the last unsynced info row as '*'-separated fields
    private String getDataNotSync() {
        if(database_helper_getDataNotSync != null) {
            Cursor cursor = database_helper_getDataNotSync.getRecordNotSync();
            if(cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Field order is columns 1, 3 to 9, 11, 2, 12, 13, with column 10 skipped and
                    // a trailing '*', so split with -1 yields 13 parts. AsyncTaskNetwork reads
                    // part 0 as device, 1 as the sent time, 2 to 7 as Temps to Long, 8 as QR data,
                    // 9 as the column-2 time used to mark failure, and 10 and 11 for the QR
                    // lookup. A '*' inside any value shifts every later index.
                    strData = cursor.getString(1).toString();
                    strData += "*";
                    strData += cursor.getString(3).toString();
                    strData += "*";
                    strData += cursor.getString(4).toString();
                    strData += "*";
                    strData += cursor.getString(5).toString();
                    strData += "*";
                    strData += cursor.getString(6).toString();
                    strData += "*";
                    strData += cursor.getString(7).toString();
                    strData += "*";
                    strData += cursor.getString(8).toString();
                    strData += "*";
                    strData += cursor.getString(9).toString();
                    strData += "*";
                    strData += cursor.getString(11).toString();
                    strData += "*";
                    strData += cursor.getString(2).toString();
                    strData += "*";
                    // Only columns 12 and 13 may be NULL, since every other column is dereferenced
                    // with toString; they become empty strings, which makes AsyncTaskNetwork skip
                    // the QR lookup.
                    strData += cursor.isNull(12) ? "" : cursor.getString(12);
                    strData += "*";
                    strData += cursor.isNull(13) ? "" : cursor.getString(13);
                    strData += "*";
                    Log.e("SYNC DATA QRCOĐEATA", cursor.getString(11).toString());
                    Log.e("SYNC DATA TELL", String.valueOf(cursor.getString(12)));
                    Log.e("SYNC DATA LOCATION", String.valueOf(cursor.getString(13)));
                }
                cursor.close();
                database_helper_getDataNotSync.close();
            }
            else {strData = ""; cursor.close();}
        }
        return strData;
    }

    /**
     * Builds a compact HS256-signed JWT with a typ header and iat, exp and aud claims, signing
     * with key's bytes in the platform default charset. Both callers pass the current Unix second
     * and that value plus 120, so a token made at second 1000 expires at 1120, and pass the device
     * string as audience.
     */
    public String createJwtToken(String key, long iat, long exp, String device){
        return Jwts.builder()
                .setHeaderParam("typ", "JWT")
                .claim("iat", iat)
                .claim("exp", exp)
                .claim("aud", device)
                .signWith(
                        SignatureAlgorithm.HS256,
                        key.getBytes()
                )
                .compact();
    }

    /**
     * Uploads one image row: after a ping check it converts the row time, builds the file path and
     * posts device, time, the JPEG and a fixed Auth field as multipart form data with a bearer
     * JWT. The reply text goes to onPostExecute on the main thread, which records the outcome in
     * the database.
     */
    public class AsyncTaskNetworkImageSync extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... data) {
            try {
                // With no network it returns null, so onPostExecute does nothing and the row is
                // left as it was for a later tick.
                if(!isConnected()) {
                    Log.e("SYNCDATA IMAGE","NOT CONNECT TO INTERNET");
                    return null;
                }
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
                return null;
            }
            SimpleDateFormat sdf2 = null;
            // Rows store time as yyyy-MM-dd HHmmss, while the upload sends dd-MM-yyyy HH:mm:ss;
            // onPostExecute converts the server's echo back to the stored form.
            String oldFormat = "yyyy-MM-dd HHmmss";
            String newFormat = "dd-MM-yyyy HH:mm:ss";
            SimpleDateFormat sdf1 = new SimpleDateFormat(oldFormat);
            sdf2 = new SimpleDateFormat(newFormat);
            if (data[0] != null) {
                String param = (String) data[0];
                Log.e("AsyncTaskNetworkImageSync", param);
                // The -1 limit keeps empty trailing parts, so a row with an empty path still
                // splits into three elements.
                String[] arrData = param.split("\\|", -1);
                File file = null;
                // Below API 30 (R) the file lives under an app folder at the external storage
                // root; from API 30 on, DIRECTORY_PICTURES is joined directly with the stored path
                // and passed to getExternalStoragePublicDirectory.
                if (Build.VERSION_CODES.R > Build.VERSION.SDK_INT) {
                    file = new File(Environment.getExternalStorageDirectory().getPath() + "//CLi-SmartEyes/" + arrData[2]);
                } else {
                    file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + arrData[2]).toString());
                }

                Log.e("FILE IN SYNCIMAGE PROCESS",file.toString());

                String fileName = "";
                if (arrData.length > 0) {
                    // The stored path is split on '/' and element 3 becomes the upload file name:
                    // /ABCD/yyyyMMdd/HHmmss_face.jpg gives "", ABCD, yyyyMMdd and HHmmss_face.jpg.
                    // A path with fewer than three slashes throws ArrayIndexOutOfBoundsException
                    // here.
                    if(arrData[2].length()>0){fileName = arrData[2].split("\\/", -1)[3];  Log.e("fileName IN SYNCIMAGE PROCESS",fileName.toString());}

                    // An empty time skips the upload, and the method returns null with the row
                    // untouched.
                    if(arrData[1].length()>0) {

                        Date date = null;
                        try {
                            // A time that does not match yyyy-MM-dd HHmmss throws ParseException,
                            // caught below, which ends in a null result with no database change.
                            date = sdf1.parse(arrData[1]);
                            String time = sdf2.format(date);
                            Log.e("IMAGE TIME",time);

                            // The token is valid from now to now plus 120 seconds, with the device
                            // value as audience.
                            long currentUnixTime = System.currentTimeMillis() / 1000L;
                            long expireUnixTime = currentUnixTime + 120;
                            String jwt = createJwtToken(KEY, currentUnixTime, expireUnixTime, arrData[0]);
                            OkHttpClient client = new OkHttpClient();
                            // The file part is read from disk when the body is written during
                            // execute, so a missing file surfaces as an IOException in the catch
                            // below.
                            RequestBody requestBody = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("Device", arrData[0])
                                    .addFormDataPart("Time", time)
                                    .addFormDataPart("file", fileName,
                                            RequestBody.create(MEDIA_TYPE_JPG, file))
                                    .addFormDataPart("Auth", "Q0xpU21hcnRFeWVzVXBsb2Fk")
                                    .build();
                            // The endpoint comes from the sync.url system property with a fixed
                            // default; the JWT goes in the Authorization header as a bearer token.
                            Request request = new Request.Builder()
                                    .url(System.getProperty("sync.url", "http://sync.example/SmartEyes/upload/smteyes.php"))
                                    .header("Authorization", "Bearer " + jwt)
                                    .post(requestBody)
                                    .build();
                            Call call = client.newCall(request);
                            try {
                                // execute blocks this background thread; any HTTP status returns
                                // the body text, so error replies reach onPostExecute as JSON or
                                // as text that fails to parse.
                                Response response = call.execute();
                                Log.e("RESP", response.toString());
                                return response.body().string();
                            } catch (IOException e) {
                                if (database_helper_AsyncTaskNetworkImageSync != null) {
                                    database_helper_AsyncTaskNetworkImageSync.updateImageRecordSyncFaill(arrData[0], arrData[1]);
                                    database_helper_AsyncTaskNetworkImageSync.close();
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            SimpleDateFormat sdf1 = null, sdf2 = null;
            String oldFormat = "dd-MM-yyyy HH:mm:ss";
            String newFormat = "yyyy-MM-dd HHmmss";
            sdf1 = new SimpleDateFormat(oldFormat);
            sdf2 = new SimpleDateFormat(newFormat);
            if (result != null) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    String time = jsonObj.getString("thoigian");
                    String status = jsonObj.getString("status");
                    Log.e("STATUS RECEIVE SYNC IMAGE", status);
                    String device = jsonObj.getString("device");
                    // Status exactly "OK" marks the image row synced and any other value marks it
                    // failed; both need a non-empty device and raw time.
                    if (status.equals("OK")) {
                        Date date = sdf1.parse(jsonObj.getString("thoigian"));
                        String time2 = sdf2.format(date);
                        if (!device.isEmpty() && !time.isEmpty()) {
                            try {
                                if (database_helper_AsyncTaskNetworkImageSync != null) {
                                    database_helper_AsyncTaskNetworkImageSync.updateImageRecord(device, time2);
                                    database_helper_AsyncTaskNetworkImageSync.close();
                                }
                            } catch (Exception e) {
                                database_helper_AsyncTaskNetworkImageSync.updateImageRecordSyncFaill(device, time2);
                                database_helper_AsyncTaskNetworkImageSync.close();
                            }
                        }

                    } else {
                        Log.e("SYNCE DATA STATUS IMAGE", "ERROR_1");
                        Date date = sdf1.parse(jsonObj.getString("thoigian"));
                        String time2 = sdf2.format(date);

                        if (!device.isEmpty() && !time.isEmpty()) {
                            try {
                                if (database_helper_AsyncTaskNetworkImageSync != null) {
                                    database_helper_AsyncTaskNetworkImageSync.updateImageRecordSyncFaill(device, time2);
                                    database_helper_AsyncTaskNetworkImageSync.close();
                                }
                            } catch (Exception e) {
                                database_helper_AsyncTaskNetworkImageSync.updateImageRecordSyncFaill(device, time2);
                                database_helper_AsyncTaskNetworkImageSync.close();
                            }
                        }

                    }
                } catch (Exception e) {
                    Log.v("SYNC DATA", "Json parsing error: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Used for the image part of uploads; instance initializers run at construction, so it is set
     * before any task can run even though it appears after the inner class.
     */
    final MediaType MEDIA_TYPE_JPG = MediaType.parse("image/jpeg");


    /**
     * Uploads one info row: checks connectivity, converts the time, may ask a QR service for a
     * reply, then posts the record fields with a bearer JWT. onPostExecute marks the row synced or
     * failed from the JSON reply.
     */
    public class AsyncTaskNetwork extends AsyncTask<Object, Void, String> {
        /**
         * Per-task state; a new task is created every tick, so values never carry across rows, and
         * qrCodeResp stays empty if the QR call throws.
         */
        String qrCodeResp = "";
        String qrCodeData = "";

        @Override
        protected String doInBackground(Object... data) {
            try {
                if(!isConnected()) {
                    Log.e("SYNCDATA","NOT CONNECT TO INTERNET");
                    return null;
                }
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
                return null;
            }
            // data[0] is the string built by getDataNotSync.
            if (data[0] != null) {
                String param = (String) data[0];
                String strDateTimeUpdateSyncFail = "";
                Log.e("AsyncTaskNetworkINFOSync", param);
                String[] arrData = param.split("\\*", -1);

                DateFormat iFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                DateFormat oFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                // Part 9, column 2, is kept as stored for the failure update, while part 1, column
                // 3, is converted for sending.
                strDateTimeUpdateSyncFail = arrData[9];
                String strDateTimeToSendInfo = "";

                // If part 1 is not yyyy-MM-dd HH:mm:ss, Time is sent as an empty string and the
                // upload still goes ahead.
                try {
                    strDateTimeToSendInfo =  oFormatter.format(iFormatter.parse(arrData[1]));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Query the QR service only when QR data, phone and location are all present
                if(arrData[8] != null && !arrData[8].trim().isEmpty() && arrData[8].length() > 0 && arrData[10] != null && !arrData[10].trim().isEmpty() && arrData[10].length() > 0 && arrData[11] != null && !arrData[11].trim().isEmpty() && arrData[11].length() > 0)
                {
                    // Joined with '*' so getQrResp can split it back into three parts, in the
                    // order QR data, then parts 10 and 11.
                    qrCodeData = arrData[8]+"*"+arrData[10]+"*"+arrData[11];

                    try {
                        qrCodeResp =  getQrResp(qrCodeData);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {qrCodeResp =  arrData[8];}

                // Same 120-second token window as the image upload, with the device as audience.
                long currentUnixTime = System.currentTimeMillis() / 1000L;
                long expireUnixTime = currentUnixTime + 120;
                String jwt = createJwtToken(KEY, currentUnixTime, expireUnixTime, arrData[0]);

                OkHttpClient client = new OkHttpClient();
                // KBYT carries the QR service reply when it was queried, or the raw QR data
                // otherwise, while Qrcodedata always carries the raw value; part 9 and the
                // trailing empty part are not sent.
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("Device", arrData[0])
                        .addFormDataPart("Time", strDateTimeToSendInfo)
                        .addFormDataPart("Temps",arrData[2])
                        .addFormDataPart("Manufacture", arrData[3])
                        .addFormDataPart("UUID", arrData[4])
                        .addFormDataPart("RSSI", arrData[5])
                        .addFormDataPart("Lat", arrData[6])
                        .addFormDataPart("Long", arrData[7])
                        .addFormDataPart("Qrcodedata",arrData[8])
                        .addFormDataPart("KBYT",qrCodeResp)
                        .addFormDataPart("Auth", "Q0xpU21hcnRFeWVzVXBsb2Fk")

                        .build();

                Request request = new Request.Builder()
                        .url(System.getProperty("sync.url", "http://sync.example/SmartEyes/upload/smteyes.php"))
                        .header("Authorization", "Bearer "+ jwt)
                        .post(requestBody)
                        .build();

                Log.e("request",request.body().toString());

                Call call = client.newCall(request);
                try {
                    // Unlike the image task, every exception here, not only IOException, marks the
                    // row failed, using the device and the column-2 time.
                    Response response = call.execute();
                    Log.e("RESP", response.toString());
                    return response.body().string();
                } catch (Exception e) {
                    if (database_helper_AsyncTaskNetwork != null) {
                        database_helper_AsyncTaskNetwork.updateInfoRecordSyncFaill(arrData[0], strDateTimeUpdateSyncFail);
                        database_helper_AsyncTaskNetwork.close();
                    }
                }
                return null;
            }
            return null;
        }

        /**
         * Posts the three '*' parts to the QR endpoint as a form: A gets the second part, B the
         * first and X the third. It returns null if the input or any part is blank, and rethrows
         * IOException after logging so the caller keeps qrCodeResp empty.
         */
        private String getQrResp(String data) throws IOException {
            if(data == null || data.trim().isEmpty() || data.length() <= 0)
            {
                return null;
            }
            String[] arrData = data.split("\\*", -1);
            if(arrData.length <= 0)
            {
                return null;
            }

            Log.e("ARRDATA0",arrData[0]);
            Log.e("ARRDATA1",arrData[1]);
            Log.e("ARRDATA2",arrData[2]);

            if(arrData[0] == null || arrData[0].trim().isEmpty() || arrData[0].length() <= 0 || arrData[1] == null || arrData[1].trim().isEmpty() || arrData[1].length() <= 0 || arrData[2] == null || arrData[2].trim().isEmpty() || arrData[2].length() <= 0)
            {
                return null;
            }

            OkHttpClient client = new OkHttpClient();

            RequestBody requestBody = new FormBody.Builder()
                    .add("A", arrData[1])
                    .add("B", arrData[0])
                    .add("X", arrData[2])
                    .build();

            // The endpoint comes from the qr.url system property; try-with-resources closes the
            // response once the body has been read.
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "application/json;charset=utf-8")
                    .url(System.getProperty("qr.url", "https://apiqr.tokhaiyte.vn//api/QRScanHistory/ScanQR"))
                    .post(requestBody)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                return response.body().string();

            } catch (IOException e) {
                Log.e("ERROR1",e.getMessage());
                throw e;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            SimpleDateFormat sdf1 = null, sdf2 = null;
            String oldFormat = "dd-MM-yyyy HH:mm:ss";
            String newFormat = "yyyy-MM-dd HHmmss";
            sdf1 = new SimpleDateFormat(oldFormat);
            sdf2 = new SimpleDateFormat(newFormat);
            if (result != null) {
                Log.e("PARAM AsyncTaskNetwork",result);
                try {
                    JSONObject jsonObj = new JSONObject(result);

                    Date dateTemp = sdf1.parse(jsonObj.getString("thoigian"));
                    String time = sdf2.format(dateTemp);

                    String status = jsonObj.getString("status");
                    String device = jsonObj.getString("device");

                    // Any status other than "OK" marks the row failed; time2 is the same converted
                    // value as time.
                    if(!status.equals("OK")) {
                        if (!device.isEmpty() && !time.isEmpty()) {
                            Date date = sdf1.parse(jsonObj.getString("thoigian"));
                            String time2 = sdf2.format(date);
                            Log.e("SYNCE DATA time2", time2);
                            Log.e("SYNCE DATA device2", device);
                            try {
                                if (database_helper_AsyncTaskNetwork != null) {
                                    database_helper_AsyncTaskNetwork.updateInfoRecordSyncFaill(device, time2);
                                    database_helper_AsyncTaskNetwork.close();

                                }

                            } catch (Exception e) {
                                if (database_helper_AsyncTaskNetwork != null) {
                                    database_helper_AsyncTaskNetwork.updateInfoRecordSyncFaill(device, time2);
                                    database_helper_AsyncTaskNetwork.close();
                                }
                            }
                        }
                    }
                    else {
                        // Status OK marks the row synced; if that update throws, the row is marked
                        // failed instead.
                        if (!device.isEmpty() && !time.isEmpty()) {
                            try {
                                if (database_helper_AsyncTaskNetwork != null) {
                                    database_helper_AsyncTaskNetwork.updateInfoRecord(device, time);
                                    database_helper_AsyncTaskNetwork.close();

                                }

                            } catch (Exception e) {
                                if (database_helper_AsyncTaskNetwork != null) {
                                    database_helper_AsyncTaskNetwork.updateInfoRecordSyncFaill(device, time);
                                    database_helper_AsyncTaskNetwork.close();

                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.v("SYNC DATA", "Json parsing error: " + e.getMessage());
                }

            }
        }
    }

    /**
     * Deletes one info row by id, device and time, then its text file. The path drops ':' from the
     * device, drops '-' from the time and turns its space into '/', so device AB:CD and time
     * yyyy-MM-dd HHmmss give /ABCD/yyyyMMdd/HHmmss_info.txt.
     */
    public class AsyncTaskCleanInfo extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... data) {
            if (data[0] != null) {
                String param = (String) data[0];
                if (param != null && !param.trim().isEmpty() && param.length() > 0) {
                    String[] arrData = param.split("\\|", -1);
                    if (arrData.length > 0 && arrData[0].length() > 0 && arrData[1].length() > 0 && arrData[2].length() > 0) {
                        if (database_helper_AsyncTaskCleanInfo != null) {
                            // The id part must be a decimal integer; parseInt throws
                            // NumberFormatException otherwise, and nothing here catches it. The
                            // row is deleted before the file, and the file delete's result is only
                            // logged.
                            database_helper_AsyncTaskCleanInfo.deleteRecordInfo(Integer.parseInt(arrData[0]), arrData[1],arrData[2]);
                            String tmpUrlFileText = arrData[2].replace("-","").replace(" ", "/");

                            String urlFileText = "/" + arrData[1].replace(":","") + "/" + tmpUrlFileText + "_info.txt";

                            File fileInfo = null;
                            // Same API 30 split as the image upload: app folder under the external
                            // root below R, Pictures-based public directory from R on.
                            if(Build.VERSION_CODES.R > Build.VERSION.SDK_INT) {fileInfo = new File(Environment.getExternalStorageDirectory().getPath()+"//CLi-SmartEyes"+urlFileText);}
                            else {fileInfo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES+urlFileText).toString());}
                            Log.e("FILEINFO URL",fileInfo.toString());
                            boolean isDelete = fileInfo.delete();
                            Log.e("ISDELETE",Boolean.toString(isDelete));

                            database_helper_AsyncTaskCleanInfo.close();
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Nothing to report back; the result is always null.
         */
        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Same steps as AsyncTaskCleanInfo, fed by the not-synced info cleaning query and using its
     * own helper.
     */
    public class AsyncTaskCleanInfoNotSync extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... data) {
            if (data[0] != null) {
                String param = (String) data[0];
                if (param != null && !param.trim().isEmpty() && param.length() > 0) {
                    String[] arrData = param.split("\\|", -1);
                    if (arrData.length > 0 && arrData[0].length() > 0 && arrData[1].length() > 0 && arrData[2].length() > 0) {
                        if (database_helper_AsyncTaskCleanInfoNotSync != null) {
                            database_helper_AsyncTaskCleanInfoNotSync.deleteRecordInfo(Integer.parseInt(arrData[0]), arrData[1],arrData[2]);
                            String tmpUrlFileText = arrData[2].replace("-","").replace(" ", "/");

                            String urlFileText = "/" + arrData[1].replace(":","") + "/" + tmpUrlFileText + "_info.txt";

                            File fileInfo = null;
                            if(Build.VERSION_CODES.R > Build.VERSION.SDK_INT) {fileInfo = new File(Environment.getExternalStorageDirectory().getPath()+"//CLi-SmartEyes"+urlFileText);}
                            else {fileInfo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES+urlFileText).toString());}
                            Log.e("FILEINFO URL",fileInfo.toString());
                            boolean isDelete = fileInfo.delete();
                            Log.e("ISDELETE",Boolean.toString(isDelete));

                            database_helper_AsyncTaskCleanInfoNotSync.close();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Deletes one image row and its _face.jpg file, fed by the not-synced image cleaning query;
     * the path follows the same device, date and time layout as the info files.
     */
    public class AsyncTaskCleanImageNotSync extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... data) {
            if (data[0] != null) {
                String param = (String) data[0];
                if (param != null && !param.trim().isEmpty() && param.length() > 0) {
                    String[] arrData = param.split("\\|", -1);
                    if (arrData.length > 0 && arrData[0].length() > 0 && arrData[1].length() > 0 && arrData[2].length() > 0) {
                        if (database_helper_AsyncTaskCleanImageNotSync != null) {
                            // Uses deleteRecordImage, with the same numeric-id precondition as the
                            // info tasks.
                            database_helper_AsyncTaskCleanImageNotSync.deleteRecordImage(Integer.parseInt(arrData[0]), arrData[1],arrData[2]);

                            String tmpUrlFileImage = arrData[2].replace("-","").replace(" ", "/");
                            String urlFileImage = "/" + arrData[1].replace(":","") + "/" + tmpUrlFileImage + "_face.jpg";

                            File fileImage = null;
                            if(Build.VERSION_CODES.R > Build.VERSION.SDK_INT) {fileImage = new File(Environment.getExternalStorageDirectory().getPath()+"//CLi-SmartEyes"+urlFileImage);}
                            else {fileImage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES+urlFileImage).toString());}
                            Log.e("FILEIIMAGE URL",fileImage.toString());
                            boolean isDelete = fileImage.delete();
                            Log.e("ISDELETE fileImage",Boolean.toString(isDelete));

                            database_helper_AsyncTaskCleanImageNotSync.close();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Same as AsyncTaskCleanImageNotSync but fed by the image cleaning query and closing its own
     * helper.
     */
    public class AsyncTaskCleanImage extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... data) {
            if (data[0] != null) {
                String param = (String) data[0];
                if (param != null && !param.trim().isEmpty() && param.length() > 0) {
                    String[] arrData = param.split("\\|", -1);
                    if (arrData.length > 0 && arrData[0].length() > 0 && arrData[1].length() > 0 && arrData[2].length() > 0) {
                        if (database_helper_AsyncTaskCleanImage != null) {
                            database_helper_AsyncTaskCleanImage.deleteRecordImage(Integer.parseInt(arrData[0]), arrData[1],arrData[2]);

                            String tmpUrlFileImage = arrData[2].replace("-","").replace(" ", "/");
                            String urlFileImage = "/" + arrData[1].replace(":","") + "/" + tmpUrlFileImage + "_face.jpg";

                            File fileImage = null;
                            if(Build.VERSION_CODES.R > Build.VERSION.SDK_INT) {fileImage = new File(Environment.getExternalStorageDirectory().getPath()+"//CLi-SmartEyes"+urlFileImage);}
                            else {fileImage = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES+urlFileImage).toString());}
                            Log.e("FILEINFO URL",fileImage.toString());
                            // A missing file just yields false, which is logged; the database row
                            // is already gone by then.
                            boolean isDelete = fileImage.delete();
                            Log.e("ISDELETE fileImage",Boolean.toString(isDelete));

                            database_helper_AsyncTaskCleanImage.close();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
