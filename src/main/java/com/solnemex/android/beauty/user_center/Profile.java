/*
 * Lets the signed-in member edit a nickname and change the portrait picture, keeping both in step
 * with the server and the activity's shared preferences. onCreate must run before onCreateView,
 * because it caches the hosting ActivityMain and registers the receiver that delivers chosen
 * pictures; onDestroy undoes that registration. Tapping the portrait opens ActivityPictureChoice,
 * whose result comes back as an "action_picture_choice" broadcast. That picture is written to a
 * private file and sent by TaskUploadImage. The submit button sends the nickname through
 * TaskUpdateProfileInfo. Both tasks share one progress-dialog field and branch on the server's
 * "Result" code.
 */
package com.solnemex.android.beauty.user_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.DriverApp;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.beauty_utils.CircularImage;
import com.solnemex.android.beauty.beauty_utils.Utils;
import com.solnemex.android.beauty.entity.Member;
import com.solnemex.android.beauty.user.ActivityPictureChoice;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends Fragment {

    private CircularImage profileImageView;
    private ActivityMain activity;
    private AlertDialog dialog;
    private DriverApp myApp;
    private Button submitBtn;
    private EditText etNickname;
    private LinearLayout phoneLayout;
    /**
     * Name of the portrait file in the app's private storage; read from preferences on view
     * creation and set to the fixed upload file once a new picture is written.
     */
    private String imageProfileName;
    /**
     * At most one upload is tracked; onGainPicture cancels the running one before starting
     * another.
     */
    private TaskUploadImage mTaskUploadImage;
    /**
     * Shared by both tasks: each stores its dialog here when it starts and clears it when it
     * finishes, and onDestroy dismisses whatever is left.
     */
    private ProgressDialog mProgressDialog;
    private TaskUpdateProfileInfo taskUpdateProfileInfo;
    public String contactType;


    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    private void log(String text){
        Log.e("ActivityMain", text);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.profile,container,false);
        etNickname = (EditText)layout.findViewById(R.id.etNickname);
        // The watcher is attached before the saved nickname is set at the end of this method, so
        // that setText also runs it and the phone layout background matches the loaded text.
        etNickname.addTextChangedListener(mConfirmTextWatcher);

        phoneLayout = (LinearLayout)layout.findViewById(R.id.phoneLayout);
        profileImageView = (CircularImage) layout.findViewById(R.id.profileImageView);
        submitBtn = (Button) layout.findViewById(R.id.btn_next);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("#####click");
              // Empty input never starts a request; the task below therefore always has a nickname
              // to send.
              if(TextUtils.isEmpty(etNickname.getText())){
                  Utils.toast(activity, "请输入昵称！", Toast.LENGTH_LONG);
              }else{
                  taskUpdateProfileInfo = new TaskUpdateProfileInfo();
                  taskUpdateProfileInfo.execute();
              }
            }
        });

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("#####click");
                // The chosen picture does not come back through onActivityResult but through the
                // broadcast handled by receiver.
                activity.startActivity(new Intent(activity, ActivityPictureChoice.class));
            }
        });


        // activity is assigned in onCreate, which runs before this method, so preferences are
        // reachable here.
        imageProfileName = activity.prefs.getString("register_portrait_image", null);
        Bitmap bitmapPortrait = null;
        log("imageProfileName===" + imageProfileName );
        if(imageProfileName != null) {
            try {
                // A missing file only prints a trace and leaves the layout's default image;
                // decodeStream returns null for undecodable data, which the check below also
                // covers.
                bitmapPortrait = BitmapFactory.decodeStream(activity.openFileInput(imageProfileName));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if(bitmapPortrait != null)
            profileImageView.setImageBitmap(bitmapPortrait);



        // Defaults to an empty string, so the field stays blank when no name has been saved.
        String nickname = activity.prefs.getString("register_name", "");
        etNickname.setText(nickname);

        return  layout;
    }

    @SuppressLint("NewApi")
    private void showDialogConfirmShare(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            dialog  = new AlertDialog.Builder(activity , AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
        else
            dialog  = new AlertDialog.Builder(activity).create();
        View layout  = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);

        // 关闭按钮
        final ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
        tvQuestion.setText("您添加的手机号尚未注册万能管家，是否分享？");

        final Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
        btnDialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.share("万能管家App");
            }
        });

        dialog.setView(layout);//给AdertDialog添加自定义组件
        dialog.show();
        dialog.getWindow().setLayout((int)(activity.mDisplayMetrics.widthPixels * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private TextWatcher msTextWatcher = new TextWatcher() {

        private CharSequence temp;
        private int editStart;
        private int editEnd;
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        private void log(String text){
            Log.e("ActivityMain", text);
        }

        @Override
        public void afterTextChanged(Editable s) {
            log("afterTextChanged==");
            editStart = etNickname.getSelectionStart();
            editEnd = etNickname.getSelectionEnd();

            if (temp.length() >  8) {
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                etNickname.setText(s);
                etNickname.setSelection(tempSelection);
            }else if(temp.length() == 11){
                phoneLayout.setBackgroundResource(R.drawable.editview_orange_bg_style);
            }else if(temp.length() < 11){
                phoneLayout.setBackgroundResource(R.drawable.editview_bg_style);
            }
        }

    };

    /**
     * Keeps the nickname at most 8 characters by cutting the overflow next to the cursor, and
     * colours the phone layout background by whether any text is present.
     */
    private TextWatcher mConfirmTextWatcher = new TextWatcher() {

        private CharSequence temp;
        private int editStart;
        private int editEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Holds the current text so afterTextChanged can measure its length.
            temp = s;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        private void log(String text){
            Log.e("ActivityMain", text);
        }

        @Override
        public void afterTextChanged(Editable s) {
            log("afterTextChanged==");
            editStart = etNickname.getSelectionStart();
            editEnd = etNickname.getSelectionEnd();

            // Example: with "12345678" and two characters typed at the end, the length is 10,
            // excess is 2 and editStart is 10, so delStart is 8 and [8,10) is deleted, leaving the
            // cursor at 8.
            if (temp.length() >  8) {
                int excess = temp.length() - 8;
                // When the cursor sits closer to the start than the number of extra characters,
                // the cut falls back to the tail. Example: a paste that leaves length 12 with the
                // cursor at 2 gives excess 4, so [8,12) is removed.
                int delStart = editStart >= excess ? editStart - excess : 8;
                // Changing the Editable inside afterTextChanged calls this watcher again; the
                // nested call sees at most 8 characters and only sets the background, so there is
                // no loop.
                s.delete(delStart, delStart + excess);
                int tempSelection = delStart;
                // setText runs the watcher once more, and the text is again at most 8 characters.
                etNickname.setText(s);
                etNickname.setSelection(tempSelection);
            }else if(temp.length() > 0){
                phoneLayout.setBackgroundResource(R.drawable.editview_orange_bg_style);
            }else if(temp.length() < 1){
                phoneLayout.setBackgroundResource(R.drawable.editview_bg_style);
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the host is ActivityMain; its prefs, share and display metrics are used
        // throughout.
        activity = (ActivityMain) getActivity();
        myApp = (DriverApp)activity.getApplication();
        // Must stay paired with unregisterReceiver in onDestroy, or the context keeps a receiver
        // registered after this fragment is gone.
        activity.registerReceiver(receiver, new IntentFilter("action_picture_choice"));
    }
    private static final int WHAT_WAIT_FOR_RESPONSE_TIME_OUT = 108;
    private final long TIME_WAIT_FOR_RESPONSE = 15000;
    private CountDownTimer mProgressDialogTimer;
    private String mProgressDialgTitle;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_WAIT_FOR_RESPONSE_TIME_OUT:
                    String message = (String) msg.obj;
                    break;
            }
        }
    };

    /**
     * Forwards every "action_picture_choice" broadcast to onGainPicture on the main thread, so
     * views can be touched there directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive(" + intent + ")");
            onGainPicture(intent);
        }
    };

    /**
     * Expects the picture as a Bitmap extra named "data"; a null intent or missing bitmap changes
     * nothing.
     */
    public void onGainPicture(Intent intent){
        log("onActivityResult(" + intent + ")");
        if (intent != null) {
            Bitmap bm = intent.getParcelableExtra("data");
            log("bm:" + bm);
            if (bm != null) {
                FileOutputStream outputStream = null;
                try {
                    // A fixed name means every new picture overwrites the previous private file.
                    String tempImage = "yyz.png";
                    outputStream = activity.openFileOutput(tempImage, Context.MODE_PRIVATE);
                    //  压缩到输出流
                    boolean compressRs = bm.compress(Bitmap.CompressFormat.PNG, 50, outputStream);
                    log("保存到内部存储：" + compressRs);
                    // Only a successful write points imageProfileName at the new file and starts
                    // an upload.
                    if(compressRs) {
                        imageProfileName = tempImage;
                        // Cancelling the old task first keeps a slower earlier upload from
                        // reporting after the newer one.
                        if (mTaskUploadImage != null) {
                            mTaskUploadImage.cancel(true);
                            mTaskUploadImage = null;
                        }
                        mTaskUploadImage = new TaskUploadImage();
                        mTaskUploadImage.execute(imageProfileName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (outputStream != null)
                            outputStream.close();    //  关闭输出流
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The profile, menu and title images show the new bitmap even when writing or
                // uploading failed.
                profileImageView.setImageBitmap(bm);
                CircularImage menuProfileView = (CircularImage)activity.findViewById(R.id.menue_profiel_image_view);
                menuProfileView.setImageBitmap(bm);
                CircularImage titleProfileView = (CircularImage)activity.findViewById(R.id.title_profile_image);
                titleProfileView.setImageBitmap(bm);

                // Saves imageProfileName, which still holds the previous name if compression
                // failed, so the next onCreateView may load the older file.
                SharedPreferences.Editor edit = activity.prefs.edit();
                edit.putString("register_portrait_image", imageProfileName);
                edit.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here releases the dialog tied to the activity window when the fragment goes
        // away mid-request.
        if(mProgressDialog != null){
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if(taskUpdateProfileInfo != null){
            taskUpdateProfileInfo.cancel(true);
            taskUpdateProfileInfo = null;
        }

        if(mTaskUploadImage != null){
            mTaskUploadImage.cancel(true);
            mTaskUploadImage = null;
        }
        // Balances the registration made in onCreate.
        activity.unregisterReceiver(receiver);
    }

    /**
     * Sends the saved portrait file as a Base64 string with the member id and stores the URL the
     * server returns.
     */
    private class TaskUploadImage extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json;
            // Without a network no dialog is shown and the error JSON from Utils goes straight to
            // onPostExecute.
            if(!Utils.isNetworkAvailable(activity)){
                json = Utils.getNetworkErrorJson();
            } else {
                // Makes onProgressUpdate run on the UI thread, where the progress dialog can be
                // created.
                publishProgress(1);
                String urlStr = "http://203.0.113.10:8880/app/";
                urlStr = urlStr + "uploadPic.faces";
                log(urlStr);
                List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("type", "y"));
                // params[0] is the private file name passed from onGainPicture.
                final String imageStr = Utils.File2StrByBase64AfterEncoded(activity, params[0]);
                log("imageStr:" + imageStr);
                pairs.add(new BasicNameValuePair("memberId", "" + myApp.getCurMember().getId()));
                pairs.add(new BasicNameValuePair("strbase64", imageStr));

                json = Utils.doHttpPost(activity, urlStr, pairs);
            }
            return json;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Backing out of the dialog cancels the task; a task cancelled this way gets
            // onCancelled instead of onPostExecute, so the dialog is closed by the cancel itself.
            mProgressDialog = ProgressDialog.show(activity, null, "正在上传，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mTaskUploadImage != null) {
                        mTaskUploadImage.cancel(true);
                        mTaskUploadImage = null;
                    }
                }
            });
        }

        protected void onPostExecute(JSONObject result) {
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            String resultCode = null;
            try {
                // If "Result" is missing, resultCode stays null and the empty check below treats
                // it as a server error.
                resultCode = result.getString("Result");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")){
                Utils.toastServerError(activity);
            } else if(TextUtils.equals(resultCode, "network_error")){
                Utils.toastNetworkError(activity);
            } else if(TextUtils.equals(resultCode, "OK")){
                String registerPortraitImageURL = null;
                try {
                    // The server's "Msg" value is saved under "register_portrait_image_url"; if it
                    // is missing, null is stored.
                    registerPortraitImageURL = result.getString("Msg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SharedPreferences.Editor edit = activity.prefs.edit();
                edit.putString("register_portrait_image_url", registerPortraitImageURL);
                edit.commit();
                Utils.toast(activity, "上传成功！", Toast.LENGTH_LONG);
            } else{
                Utils.toast(activity, "上传失败！", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Posts the member id and current nickname, then on "OK" copies the nickname into preferences,
     * the in-memory Member and the menu label.
     */
    private class TaskUpdateProfileInfo extends AsyncTask<Void, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            // Shows the progress dialog before the request; unlike the upload, no network check
            // comes first.
            publishProgress(1);

            Member curMember = myApp.getCurMember();

            String urlStr = "http://203.0.113.10:8880/app/";
            urlStr = urlStr + "updateMemberProfileInfo.jsp";
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("memberId", "" + curMember.getId()));

            // The click handler already rejects empty text, so this branch normally always adds
            // the nickname.
            if(!TextUtils.isEmpty(etNickname.getText())){
                pairs.add(new BasicNameValuePair("nickname", etNickname.getText().toString()));
            }

            return Utils.doHttpPost(activity, urlStr, pairs);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog = ProgressDialog.show(activity, null, "正在提交，请稍候…", false, true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only cancels; the field is left set, and onDestroy cancels it again.
                    if (taskUpdateProfileInfo != null) {
                        taskUpdateProfileInfo.cancel(true);
                    }
                }
            });
        }

        protected void onPostExecute(JSONObject result) {
            if(mProgressDialog != null){
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            String resultCode = null;
            try {
                // A missing "Result" leaves resultCode null, which the next check reports as a
                // server error.
                resultCode = result.getString("Result");
                log("resultCode==" + resultCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(TextUtils.isEmpty(resultCode) || TextUtils.equals(resultCode, "server_error")){
                Utils.toastServerError(activity);
            } else if(TextUtils.equals(resultCode, "network_error")){
                Utils.toastNetworkError(activity);
            } else if(TextUtils.equals(resultCode, "OK")){
                // Failures while updating the preferences, member or menu label are only printed,
                // after the success toast has already been shown.
                try {
                    Utils.toast(activity, "更新完成！", Toast.LENGTH_LONG);

                    SharedPreferences.Editor edit = activity.prefs.edit();
                    edit.putString("register_name", etNickname.getText().toString());
                    edit.commit();

                    Member curMember = myApp.getCurMember();
                    curMember.setNickname(etNickname.getText().toString());
                    TextView tvNickname = (TextView) activity.findViewById(R.id.menu_nickname);
                    tvNickname.setText(etNickname.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                // Any other result code is shown to the user as raw text.
                Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
            }
        }
    }
}
