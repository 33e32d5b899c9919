/*
 * Third registration step: it shows a locally saved photo and lets the user replace it, uploads
 * the replacement, and then submits the whole registration. ActivityPictureChoice sends its result
 * back as an "action_picture_choice" broadcast, and onGainPicture saves that bitmap to private
 * storage and starts TaskUploadImage. TaskUploadImage stores the server's reply under
 * "register_yyz_image_url", and the register button refuses to run until that key is set.
 * TaskRegister then reads the register_* values written by earlier steps from activity.prefs and
 * posts them. Both tasks share the one mProgressDialog field, opening it when work starts and
 * dismissing it when results arrive.
 */
package com.solnemex.android.beauty.user;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.MD5;
import com.solnemex.android.beauty.beauty_utils.Utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the broadcast receiver in onCreate and unregisters it in onDestroy, so those two calls
 * must stay paired.
 */
public class Register3 extends Fragment {

    private static final int REQUEST_CODE_CHOOSE_FROM_GALLERY = 201;
    private static final int REQUEST_CODE_TAKE_PHOTO = 202;
    /**
     * Set in onCreate by casting the host, so this fragment only works inside ActivityMain, whose
     * prefs and removeFragment are used throughout.
     */
    private ActivityMain activity;

    private ImageView iv;
    private Button btnSetPhoto, btnEnterAndUpload;
    private ProgressDialog mProgressDialog;
    private TaskRegister mTaskRegister;
    private TaskUploadImage mTaskUploadImage;
    /**
     * Name of the photo file in app-private storage; it is null until a photo is saved or restored
     * from the "register_yyz_image" preference, and the register button checks it.
     */
    private String imageYYZName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();

        // Registered on the activity rather than the fragment, so the broadcast sent while
        // ActivityPictureChoice is in front still reaches onGainPicture.
        activity.registerReceiver(receiver,new IntentFilter("action_picture_choice"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.register_3, container, false);

        iv = (ImageView) layout.findViewById(R.id.iv_image);
        // Restores the file name from an earlier visit so that coming back to this step shows the
        // photo already chosen.
        imageYYZName = activity.prefs.getString("register_yyz_image", null);

        Bitmap bitmapPortrait = null;
        log("imageYYZName===" + imageYYZName);
        if (imageYYZName != null) {
            try {
                // decodeStream returns null for data it cannot decode, and the null check below
                // then keeps the layout's default image.
                bitmapPortrait = BitmapFactory.decodeStream(activity.openFileInput(imageYYZName));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (bitmapPortrait != null) {
            iv.setImageBitmap(bitmapPortrait);
        }

        btnSetPhoto = (Button) layout.findViewById(R.id.btn_take_photo);
        btnSetPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The chosen picture comes back through the broadcast receiver, not through
                // onActivityResult.
                activity.startActivity(new Intent(activity,ActivityPictureChoice.class));
            }
        });

        btnEnterAndUpload = (Button) layout.findViewById(R.id.btn_enter_and_upload);
        btnEnterAndUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs both the local file and the uploaded name, and onGainPicture clears the
                // uploaded name for each new photo. Registration is therefore blocked until
                // TaskUploadImage has returned OK for the current photo.
                if (TextUtils.isEmpty(imageYYZName) || TextUtils.isEmpty(activity.prefs.getString("register_yyz_image_url", null))) {
                    Utils.toast(activity, "请设置运营资格证照片！", Toast.LENGTH_LONG);
                    return;
                }
                // Cancels an earlier request so that only one registration is in flight when the
                // button is pressed repeatedly.
                if (mTaskRegister != null) {
                    mTaskRegister.cancel(true);
                    mTaskRegister = null;
                }
                mTaskRegister = new TaskRegister();
                mTaskRegister.execute();
            }
        });

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog and cancels both tasks, so no onPostExecute touches the activity
        // after this fragment is gone.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mTaskRegister != null) {
            mTaskRegister.cancel(true);
            mTaskRegister = null;
        }
        if (mTaskUploadImage != null) {
            mTaskUploadImage.cancel(true);
            mTaskUploadImage = null;
        }
        // Balances the registerReceiver call in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        activity.unregisterReceiver(receiver);
    }

    /**
     * Expects a Bitmap parcelable under the "data" extra; an intent that is null or lacks that
     * extra changes nothing.
     */
    public void onGainPicture(Intent data) {
        log("onActivityResult(" + data + ")");

        if (data != null) {
            Bitmap bm = (android.graphics.Bitmap) data.getParcelableExtra("data");

            log("bm:" + bm);


            if (bm != null) {
                FileOutputStream os = null;
                try {
                    // Uses a fixed name, so each new photo overwrites the previous file rather
                    // than adding another.
                    String tempImage = "yyz.png";
                    os = activity.openFileOutput(tempImage, Context.MODE_PRIVATE);
                    // PNG is lossless, so Android ignores the quality argument of 50 here.
                    boolean compressRs = bm.compress(Bitmap.CompressFormat.PNG, 50, os);
                    log("保存到内部存储：" + compressRs);

                    if (compressRs) {
                        imageYYZName = tempImage;
                        // Drops the earlier photo's uploaded name in the same commit, so the
                        // register button stays blocked until the upload of this file succeeds.
                        activity.prefs.edit().putString("register_yyz_image", imageYYZName).remove("register_yyz_image_url").commit();

                        // Cancelling with cancel(true) makes AsyncTask skip onPostExecute, so an
                        // older upload cannot write its name over this one's.
                        if (mTaskUploadImage != null) {
                            mTaskUploadImage.cancel(true);
                            mTaskUploadImage = null;
                        }
                        mTaskUploadImage = new TaskUploadImage();
                        mTaskUploadImage.execute(imageYYZName);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Runs whether or not the save succeeded; if compress failed, imageYYZName still
                // holds its earlier value, and that is what gets written back.
                iv.setImageBitmap(bm);
                SharedPreferences.Editor edit = activity.prefs.edit();
                edit.putString("register_yyz_image", imageYYZName);
                edit.commit();

            }
        }
    }

    /**
     * Forwards every "action_picture_choice" broadcast to onGainPicture on the main thread.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive(" + intent + ")");
            onGainPicture(intent);
        }
    };

    /**
     * All debug output goes through here at error level under the tag "Register3", including the
     * full base64 image string.
     */
    private void log(String msg) {
        Log.e("Register3", msg);
    }

    /**
     * Sends the registration. doInBackground gathers the form values from prefs, onProgressUpdate
     * shows a cancellable dialog, and onPostExecute routes on the "Result" field.
     */
    private class TaskRegister extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonResult;
            // Without a network it skips the request and returns Utils.getNetworkErrorJson, which
            // onPostExecute classifies by its Result field like a server reply.
            if (!Utils.isNetworkAvailable(activity)) {
                jsonResult = Utils.getNetworkErrorJson();
            } else {
                // Only used to open the progress dialog on the UI thread; the value 1 is never
                // read.
                publishProgress(1);
                // These keys are written by the earlier registration steps; a missing key is sent
                // as an empty string.
                String register_phone_num = activity.prefs.getString("register_phone_num", "");
                String register_pwd = activity.prefs.getString("register_pwd", "");
                String register_name = activity.prefs.getString("register_name", "");
                String register_yyz_number = activity.prefs.getString("register_yyz_number", "");
                String register_plate_number = activity.prefs.getString("register_plate_number", "");
                String register_id_number = activity.prefs.getString("register_id_number", "");

                String register_portrait_image_url = activity.prefs.getString("register_portrait_image_url", "");
                String register_yyz_image_url = activity.prefs.getString("register_yyz_image_url", "");
                // Keeps only the text after the last slash, so "a/b/c.png" becomes "c.png". If
                // there is no slash, lastIndexOf gives -1, the start index is 0 and the whole
                // string is kept.
                register_portrait_image_url = register_portrait_image_url.substring(register_portrait_image_url.lastIndexOf("/") + 1);
                register_yyz_image_url = register_yyz_image_url.substring(register_yyz_image_url.lastIndexOf("/") + 1);
                log("register_portrait_image_url:" + register_portrait_image_url);
                log("register_yyz_image_url:" + register_yyz_image_url);


                String urlStr = "http://203.0.113.10:8880/app/";
                urlStr += "register.faces";
                List<NameValuePair> pairs = new ArrayList<>();
                pairs.add(new BasicNameValuePair("PhoneNo", register_phone_num));
                // The password is sent as the result of MD5.makeMD5Str, not as typed.
                register_pwd = MD5.makeMD5Str(register_pwd);
                pairs.add(new BasicNameValuePair("pwd", register_pwd));
                pairs.add(new BasicNameValuePair("userName", register_name));
                pairs.add(new BasicNameValuePair("permitNumber", register_yyz_number));
                pairs.add(new BasicNameValuePair("carNumber", register_plate_number));
                pairs.add(new BasicNameValuePair("identityCard", register_id_number));
                pairs.add(new BasicNameValuePair("driverImgName", register_portrait_image_url));
                pairs.add(new BasicNameValuePair("permitNumberImgName", register_yyz_image_url));
                jsonResult = Utils.doHttpPost(activity, urlStr, pairs);
            }
            return jsonResult;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The dialog is cancellable. Cancelling it cancels the task, so onPostExecute does not
            // run and the dialog is not dismissed by this class.
            mProgressDialog = ProgressDialog.show(activity, null, "正在注册，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mTaskRegister != null) {
                        mTaskRegister.cancel(true);
                    }
                }
            });
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            String resultCode = null;
            try {
                // If "Result" is missing, getString throws, resultCode stays null and the empty
                // check below reports a server error.
                resultCode = jsonObject.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The order matters: empty or "server_error" first, then "network_error", then "OK".
            // Any other text falls through to the final branch.
            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);
            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);
            } else if (TextUtils.equals(resultCode, "OK")) {
                String msg = null;
                try {
                    msg = jsonObject.getString("Msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // On success all three registration steps are removed from the activity, leaving
                // none of the form on screen.
                activity.removeFragment(activity.register1);
                activity.removeFragment(activity.register2);
                activity.removeFragment(Register3.this);
                Utils.toast(activity, "注册成功，请等待审核！", Toast.LENGTH_LONG);

            } else {
                // Any other Result text is shown to the user unchanged as the toast message.
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }



    /**
     * Uploads the local file named in params[0] and, on OK, stores the server's "Msg" as
     * "register_yyz_image_url", the value TaskRegister later trims to a bare name.
     */
    private class TaskUploadImage extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonResult;
            if (!Utils.isNetworkAvailable(activity)) {
                jsonResult = Utils.getNetworkErrorJson();
            } else {
                //参数：本地图片名

                publishProgress(1);
                String urlStr = "http://203.0.113.10:8880/app/";
                urlStr += "uploadPic.faces";
                log(urlStr);
                List<NameValuePair> pairs = new ArrayList<>();
                // Every upload from this screen sends the fixed type value "y".
                pairs.add(new BasicNameValuePair("type", "y"));
                String imageNameStr = params[0];
                // The Utils helper reads the private file and base64-encodes it, and the whole
                // image is sent as one form field.
                String imageStr = Utils.File2StrByBase64AfterEncoded(activity, imageNameStr);
                log("imageStr:" + imageStr);
                pairs.add(new BasicNameValuePair("strbase64", imageStr));
                jsonResult = Utils.doHttpPost(activity, urlStr, pairs);
            }
            return jsonResult;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在上传，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mTaskUploadImage != null) {
                        mTaskUploadImage.cancel(true);
                        // Unlike the registration dialog, this also clears the field, so a later
                        // photo starts a fresh task without cancelling a stale one.
                        mTaskUploadImage = null;
                    }
                }
            });
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            String resultCode = null;
            try {
                resultCode = jsonObject.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")) {
                Utils.toastServerError(activity);

            } else if (TextUtils.equals(resultCode, "network_error")) {
                Utils.toastNetworkError(activity);

            } else if (TextUtils.equals(resultCode, "OK")) {
                String msg = null;
                try {
                    msg = jsonObject.getString("Msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SharedPreferences.Editor edit = activity.prefs.edit();
                // If Msg was missing, msg is null, and putString with null removes the key, so the
                // register button stays blocked.
                edit.putString("register_yyz_image_url", msg);
                edit.commit();
                Utils.toast(activity, "上传成功！", Toast.LENGTH_LONG);
            } else {
                // On any unrecognised Result the uploaded name stays absent, so the user must pick
                // the photo again to retry.
                Utils.toast(activity, "上传失败！", Toast.LENGTH_LONG);
            }
        }
    }

}
