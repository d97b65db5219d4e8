/*
 * Shows the current album item, an image or a looping video, fetched from the server with
 * go=tanzhu_album, and lets the user pick a new image or video from the gallery and upload it.
 * handleAlbum checks each pick by its MIME type and sets newFile and fileType together, drawing a
 * preview into the upload button. goSave asks for confirmation before goUploadFile sends newFile
 * with its type. On state 1 the screen re-fetches the album so the new item shows. newFile stays
 * null until a picked item previews without error, and that null blocks the upload.
 */
package com.miletra.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.miletra.Inc.HttpUitls;
import com.miletra.Inc.MyConfig;
import com.miletra.Inc.ToastUtils;
import com.miletra.Inc.mAlert;

public class SettingHead extends Activity {
    /**
     * Null means there is nothing to upload. It is set only after an accepted pick has been
     * previewed.
     */
    private Uri newFile = null;
    private ImageLoader imageLoader;
    private ImageView uploadBtn, imageView;
    private VideoView videoView;
    /**
     * Matches the gallery result in onActivityResult.
     */
    private static final int REQUEST_CODE_SCAN_GALLERY = 1039;
    /**
     * Sent as the type parameter on upload. It changes only when a pick is classified as an image
     * or a video.
     */
    private String fileType = "image";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.setting_head);
        //初始化数据
        ImageLoader.getInstance().init(MyConfig.setImageLoader(this));
        imageLoader = ImageLoader.getInstance();
        imageView = findViewById(R.id.imageView);
        uploadBtn = findViewById(R.id.uploadBtn);
        videoView = findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        mediaController.show(); //显示控制条
        videoView.setMediaController(mediaController); //绑定控制条
        // Loop the video
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.start(); // Replay the video
            }
        });
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select an image or video from gallery
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // setType clears the data URI; the pick offers images and videos, and handleAlbum
                // checks the actual MIME type, so only image/ and video/ picks are accepted.
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                startActivityForResult(intent, REQUEST_CODE_SCAN_GALLERY);
            }
        });
        // The current album is loaded once at creation and again after each successful upload.
        getInfo();
    }

    private void getInfo() {
        HttpUitls httpUitls = new HttpUitls();
        httpUitls.Post(this, "go=tanzhu_album");
        httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String s) {
                try {
                    Log.e("Main", "==" + s);
                    JSONObject jsonObject = JSON.parseObject(s);
                    // Only "image" takes the image branch, and any other type value is played as a
                    // video. A reply without type makes equals throw, which ends in the error
                    // toast.
                    String type = jsonObject.getString("type");
                    String imgurl = jsonObject.getString("album");
                    if(type.equals("image")) {
                        videoView.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        try {
                            imageLoader.displayImage(imgurl, imageView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        videoView.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                        // The album URL is streamed straight into the VideoView, and playback
                        // starts as soon as it is set.
                        videoView.setVideoURI(Uri.parse(imgurl));
                        videoView.start();
                        videoView.requestFocus();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showToast(getString(R.string.error));
                }
            }

            @Override
            public void error(String s) {
                ToastUtils.showToast(s);
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // A cancelled pick keeps the previous selection.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SCAN_GALLERY) {
                // Clearing the old selection before handling the new result means a rejected or
                // unreadable pick leaves nothing to upload.
                newFile = null;
                if (data != null) {
                    handleAlbum(data);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void handleAlbum(Intent data) {
        Uri fileUri = data.getData();
        // A result without a data URI keeps newFile null.
        if (fileUri == null) return;

        String[] filePathColumn = {MediaStore.Images.Media.MIME_TYPE};
        // Only the MIME type column is queried, and it decides between the image and video
        // handling.
        Cursor cursor = getContentResolver().query(fileUri, filePathColumn, null, null, null);
        // A null or empty cursor yields no type, so newFile stays null. The cursor is closed on
        // both paths.
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String mimeType = cursor.getString(columnIndex);
            cursor.close();
            if (mimeType != null) {
                if (mimeType.startsWith("image/")) {
                    fileType = "image";
                    // Image selected
                    try {
                        // The content URI string is handed to the image loader to draw the
                        // preview. newFile is set only if this call does not throw.
                        imageLoader.displayImage(String.valueOf(fileUri), uploadBtn);
                        newFile = fileUri;
                    } catch (Exception e) {
                        e.printStackTrace();
                        newFile = null;
                    }
                } else if (mimeType.startsWith("video/")) {
                    fileType = "video";
                    // Video selected
                    Bitmap thumbnail = getVideoThumbnail(fileUri);
                    // A video whose first frame cannot be read is rejected, so the toast appears
                    // and newFile stays null.
                    if (thumbnail != null) {
                        uploadBtn.setImageBitmap(thumbnail);
                        newFile = fileUri;
                    } else {
                        ToastUtils.showToast("无法获取视频封面图");
                        newFile = null;
                    }
                } else {
                    // Other file types are not accepted
                    Log.d("Selected File", "Other file type selected: " + mimeType);
                    newFile = null;
                }
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }

    private Bitmap getVideoThumbnail(Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, videoUri);
            // Takes the sync frame closest to time 0 as the cover.
            return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The retriever is released on both the success and failure paths, and any error from
            // releasing is only logged.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void goSave(View v) {
        // Without an accepted pick, no confirmation is shown and only a prompt toast appears.
        if (newFile != null) {
            new mAlert(this, "确定上传该图片或视频吗？", true) {
                @Override
                public void onYes() {
                    SettingHead.this.goUploadFile();
                }
            };
        } else {
            ToastUtils.showToast("请上传图片或视频");
        }
    }

    public void goUploadFile() {
        final ProgressDialog proDialog = ProgressDialog.show(SettingHead.this, null, getString(R.string.alert_loading), true, true);
        HttpUitls uitls = new HttpUitls();
        // Example: after choosing a video, the request string is go=tanwei_album_add&type=video,
        // and it is sent with the picked content URI.
        uitls.uploadUri(this, "go=tanwei_album_add&type="+fileType, newFile);
        uitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String s) {
                try {
                    Log.e("Main", "==" + s);
                    JSONObject jsonObject = JSON.parseObject(s);
                    int state = jsonObject.getIntValue("state");
                    // State 1 refreshes the album view, while any other state shows the server's
                    // text.
                    if (state == 1) {
                        ToastUtils.showToast("上传成功！");
                        getInfo();
                    } else {
                        ToastUtils.showToast(jsonObject.getString("text"));
                    }
                    // The dialog is dismissed on every path, including the parse failure and
                    // network error paths below.
                    if (proDialog != null) {
                        proDialog.dismiss();
                    }
                } catch (Exception e) {
                    if (proDialog != null) {
                        proDialog.dismiss();
                    }
                    e.printStackTrace();
                    ToastUtils.showToast(getString(R.string.error));
                }
            }

            @Override
            public void error(String s) {
                if (proDialog != null) {
                    proDialog.dismiss();
                }
                ToastUtils.showToast(s);
            }
        });
    }

    public void goFanhui(View v) {
        this.finish();
    }
}
