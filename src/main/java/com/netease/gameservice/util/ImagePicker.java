/*
 * Lets the user choose between taking a photo and picking one from the gallery. A dialog starts
 * one of two activities for result, and each is tagged with one of the request codes so the host
 * Activity can tell the results apart in onActivityResult.
 */
package com.netease.gameservice.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.netease.gameservice.R;
import com.netease.gameservice.ui.widget.DialogNormal;
import com.netease.gameservice.ui.widget.GSToast;

public class ImagePicker {

    public static final int  REQUEST_CODE_PICK_IMAGE = 1;

    public static final int  REQUEST_CODE_CAPTURE_CAMEIA = 2;

    /**
     * Must be an Activity: both pick methods cast it to start activities for result.
     */
    private Context mContext;

    public ImagePicker(Context context) {
        this.mContext = context;
    }
    
    /**
     * The left button starts the camera and the right button opens the album; each closes the
     * dialog first.
     */
    public void pickImage() {
        final DialogNormal dialog = new DialogNormal(mContext, R.style.NoTitleDialog);
        dialog.setData("提醒", "请选择获取图片的方式：", "拍照", "相册选取");
        dialog.mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                pickByCamera();
            }
        });

        dialog.mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                pickByAlbum();
            }
        });

        dialog.show();
    }
    
    public void pickByAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // Any exception from starting the picker is caught and ignored, so the call then does
        // nothing.
        try {          
        	((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        } catch (Exception e) {
            
        }
    }

    public void pickByCamera() {
        String status = Environment.getExternalStorageState();
        // The camera is only started when external storage is mounted; otherwise a toast asks the
        // user to insert an SD card.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
            	((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);
            } catch (Exception e) {

            }
        } else {
            new GSToast(mContext, "请确认已经插入SD卡", 0).show();
        }
    }
    
}
