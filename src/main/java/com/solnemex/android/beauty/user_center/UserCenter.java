/*
 * Shows the current driver's phone number and name and offers two actions: opening the
 * password-change screen and logging out after confirmation. onCreate caches the hosting
 * ActivityMain, which onCreateView needs in order to read the current driver, so the view depends
 * on onCreate having already run. Logout goes through showDialogConfirmLogout. It builds a custom
 * dialog whose confirm button ends the session and swaps in the Login screen.
 */
package com.solnemex.android.beauty.user_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnemex.android.beauty.ActivityMain;
import com.solnemex.android.beauty.R;
import com.solnemex.android.beauty.entity.Driver;
import com.solnemex.android.beauty.user.Login;

public class UserCenter extends Fragment {

    private ActivityMain activity;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.user_center, container, false);

        // A driver must be set on the activity here, because a null result throws when the labels
        // are filled.
        Driver curDriver = activity.getCurDriver();
        TextView tvDriverTel = (TextView) layout.findViewById(R.id.tv_driver_tel);
        TextView tvDriverName = (TextView) layout.findViewById(R.id.tv_driver_name);
        tvDriverTel.setText(curDriver.getTel());
        tvDriverName.setText(curDriver.getName());

        layout.findViewById(R.id.item_update_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.addFragment(new UpdatePassword());
            }
        });
        layout.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogConfirmLogout();
            }
        });

        return layout;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (ActivityMain) getActivity();
    }

    /**
     * Kept as a field so the button listeners created inside showDialogConfirmLogout can dismiss
     * the same dialog they belong to.
     */
    private AlertDialog dialog;

    @SuppressLint("NewApi")
    private void showDialogConfirmLogout() {
        // The constructor that takes a theme exists only from API level 14, hence this check and
        // the NewApi suppression.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            dialog = new AlertDialog.Builder(activity,
                    AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            dialog = new AlertDialog.Builder(activity).create();
        }

        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);

        ImageButton ibtnClose = (ImageButton) layout.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
        tvQuestion.setText("您确定要退出当前账号？");

        Button btnDialogCancel = (Button) layout.findViewById(R.id.btn_cancel);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btnDialogEnter = (Button) layout.findViewById(R.id.btn_enter);
        btnDialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the session ends. The menu fragments are then
                // cleared, and Login replaces the current screen.
                dialog.dismiss();
                activity.logout();
                activity.clearMenuFragments();
                activity.replaceFragment(new Login());
            }
        });

        dialog.setView(layout);
        dialog.show();

        // Applied after show(). The width is 80% of the screen width, so 1080 px gives 864 px, and
        // the height wraps the content.
        dialog.getWindow().setLayout(
                (int) (activity.mDisplayMetrics.widthPixels * 0.8f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
