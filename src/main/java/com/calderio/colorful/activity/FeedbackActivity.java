/*
 * Collects a feedback message, an optional contact line and at most one picture and one video,
 * then hands them to an email app through the system chooser. Taps on the add icons go through
 * checkPermission, which opens the matching GetContent picker only when storage read access is
 * fully granted. The picker callbacks store the chosen Uri in photoUri or videoUri and update the
 * icon and its remove label; the remove labels clear them again. Submit reads both fields when it
 * builds the email. onCreate must inflate the layout before initView looks up the views, and
 * initListener relies on those views being set.
 */
package com.calderio.colorful.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.bumptech.glide.Glide;
import com.calderio.colorful.R;
import com.calderio.colorful.utils.ToastUtil;
import com.calderio.colorful.utils.Utils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private ImageView ivBack;
    private EditText etQuestion, etContact;
    private TextView tvPictureRemove, tvVideoRemove,tvSubmit;
    private ImageView ivPictureAdd, ivVideoAdd;

    /**
     * Uris of the chosen attachments. Null means nothing is selected; the picker callbacks set
     * them and the remove labels reset them to null.
     */
    private Uri photoUri = null;
    private Uri videoUri = null;


    /**
     * type 1 opens the image picker and type 2 the video picker; any other value is accepted but
     * does nothing. A picker opens only when isAll is true, so a partial grant leads to no action
     * and no message.
     */
    private void checkPermission(int type) {
        XXPermissions.with(this).permission("android.permission.READ_EXTERNAL_STORAGE").request(new OnPermissionCallback() {
            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // Only a permanent denial (never is true) shows a toast; an ordinary denial leaves
                // the screen as it was, so the user can tap again.
                OnPermissionCallback.super.onDenied(permissions, never);
                if (never) {
                    ToastUtil.showToast(FeedbackActivity.this,R.string.string_feedback_no_permission);
                }
            }

            @Override
            public void onGranted(List<String> list, boolean isAll) {
                if (isAll) {
                    switch (type) {
                        case 1:
                            showLocalPicture();
                            break;
                        case 2:
                            showLocalVideo();
                            break;
                    }
                }
            }
        });
    }


    private void initListener() {
        ivBack.setOnClickListener(this);
        tvPictureRemove.setOnClickListener(this);
        tvVideoRemove.setOnClickListener(this);
        ivPictureAdd.setOnClickListener(this);
        ivVideoAdd.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
    }

    private void initView() {
        ivBack = findViewById(R.id.id_iv_back);
        etQuestion = findViewById(R.id.id_et_question);
        etContact = findViewById(R.id.id_et_contact);
        tvPictureRemove = findViewById(R.id.id_tv_picture_remove);
        tvVideoRemove = findViewById(R.id.id_tv_video_remove);
        tvSubmit = findViewById(R.id.id_tv_submit);
        ivPictureAdd = findViewById(R.id.id_iv_picture_add);
        ivVideoAdd = findViewById(R.id.id_iv_video_add);
        LinearLayout llPicture = findViewById(R.id.ll_picture);
        LinearLayout llVideo = findViewById(R.id.ll_video);
        // These sizes are raw pixel values written into the view params. Both checks can be true
        // on the same device; the second block runs later, so its 200 and 250 sizes replace the 20
        // and 40 set here.
        if(Utils.isSmallPhone()){
            ViewGroup.LayoutParams layoutParams = ivPictureAdd.getLayoutParams();
            layoutParams.width = 20;
            layoutParams.height = 20;
            ivPictureAdd.setLayoutParams(layoutParams);
            // The same params object is given to both add icons, so they end up with one shared
            // size; the two rows below share one params object in the same way.
            ivVideoAdd.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams params = llPicture.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = 40;
            llPicture.setLayoutParams(params);
            llVideo.setLayoutParams(params);
        }
        if(Utils.getPhoneHeight()<=1776){
            ViewGroup.LayoutParams layoutParams = ivPictureAdd.getLayoutParams();
            layoutParams.width = 200;
            layoutParams.height = 200;
            ivPictureAdd.setLayoutParams(layoutParams);
            ivVideoAdd.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams params = llPicture.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = 250;
            llPicture.setLayoutParams(params);
            llVideo.setLayoutParams(params);
        }

    }

    private void send(){
        // Only the question is required. An empty contact field is allowed and is handled in
        // sendEmail.
        if(TextUtils.isEmpty(etQuestion.getText().toString())){
            ToastUtil.showToast(this, getString(R.string.string_feedback_please_enter_feedback));
            return;
        }

        sendEmail();
    }

    private void sendEmail(){
        final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        //设置邮件地址
        String[] email={"support@feedback.example"};
        String subject = getString(R.string.string_feedback_title);
        String content;
        // Without contact text the body is just the question. Otherwise it is the question, a
        // blank line, the contact label string, then the contact: for example, question "Lamp
        // flickers" and contact "123" give "Lamp flickers", an empty line, then the label followed
        // by 123.
        if(TextUtils.isEmpty(etContact.getText().toString())){
            // 没有输入联系方式
            content = etQuestion.getText().toString();
        }else {
            content = etQuestion.getText().toString() + "\n\n"+getString(R.string.string_feedback_contact_information)+etContact.getText().toString();
        }

        emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);

        // The stream list holds zero, one or two Uris, with the picture first. The list is
        // attached even when it is empty.
        ArrayList<Uri> list = new ArrayList<>();
        if(null!=photoUri){
            list.add(photoUri);
        }

        if(null!=videoUri){
            list.add(videoUri);
        }

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,list);

        //设置发送附件的类型
        emailIntent.setType("application/octet-stream");
        //调起系统分享界面
        startActivity(Intent.createChooser(emailIntent, getString(R.string.string_feedback_please_select_email_to_send_feedback)));

    }

    private void showLocalPicture(){
        takePhoto.launch("image/*");
    }

    private void showLocalVideo(){
        takeVideo.launch("video/*");
    }

    /**
     * Both launchers are registered as field initializers, so registration happens before the
     * activity starts, which the activity result API requires. A null result means the picker
     * closed without a choice and keeps the previous selection.
     */
    private final ActivityResultLauncher<String> takePhoto =
            registerForActivityResult(new ActivityResultContracts.GetContent(),
                    new ActivityResultCallback<Uri>() {
                        @Override
                        public void onActivityResult(Uri result) {
                            if (result != null) {
                                photoUri = result;
                                // Glide loads the picked image into the add icon itself, so that
                                // icon also serves as the preview.
                                Glide.with(FeedbackActivity.this).load(result).into(ivPictureAdd);
                                tvPictureRemove.setVisibility(View.VISIBLE);
                            }
                        }
                    });

    private final ActivityResultLauncher<String> takeVideo =
            registerForActivityResult(new ActivityResultContracts.GetContent(),
                    new ActivityResultCallback<Uri>() {
                        @Override
                        public void onActivityResult(Uri result) {
                            if (result != null) {
                                videoUri = result;
                                // A video gets a fixed icon rather than a preview frame.
                                ivVideoAdd.setImageResource(R.drawable.ic_video);
                                tvVideoRemove.setVisibility(View.VISIBLE);
                            }
                        }
                    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initView();
        initListener();
    }

    @Override
    public void onClick(View v) {
        // Each add icon goes through the permission check first. Each remove label puts back the
        // add drawable, clears its Uri and hides itself.
        if(v.getId() == R.id.id_iv_back){
            onBackPressed();
        }else if(v.getId() == R.id.id_iv_picture_add){
            checkPermission(1);
        }else if(v.getId() == R.id.id_iv_video_add){
            checkPermission(2);
        }else if(v.getId() == R.id.id_tv_picture_remove){
            ivPictureAdd.setImageResource(R.drawable.ic_add);
            photoUri = null;
            tvPictureRemove.setVisibility(View.GONE);
        }else if(v.getId() == R.id.id_tv_video_remove){
            ivVideoAdd.setImageResource(R.drawable.ic_add);
            videoUri = null;
            tvVideoRemove.setVisibility(View.GONE);
        }else if(v.getId() == R.id.id_tv_submit){
            send();
        }
    }
}
