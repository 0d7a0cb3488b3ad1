/*
 * Shows an image passed in as a Base64 string. newInstance decodes the text into bytes immediately
 * through setImageData, and initView turns those bytes into a Bitmap for the preview ImageView.
 */
package com.quatatec.filemanager.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;

import com.quatatec.filemanager.R;
import com.quatatec.filemanager.base.BaseFragment;

public class ImagePreviewFragment extends BaseFragment {
    private byte[] imageBytes;
    ImageView previewImage;
    public static ImagePreviewFragment newInstance(String data) {
        Bundle args = new Bundle();
        // Only the literal "default" puts an empty path argument in the bundle. Any other data
        // leaves the bundle empty.
        if("default".equals(data)){
            args.putString("path","");
        }
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        fragment.setImageData(data);
        fragment.setArguments(args);
        return fragment;
    }

    public void setImageData(String data){
        // Android's Base64.decode throws IllegalArgumentException on malformed input, so a bad
        // string fails inside newInstance.
        imageBytes = Base64.decode(data, Base64.DEFAULT);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_image_preview;
    }

    @Override
    public void initView() {
        previewImage = rootView.findViewById(R.id.preview_image);
        if(imageBytes!=null){
            // decodeByteArray returns null when the bytes are not a decodable image, and the view
            // is then given a null bitmap.
            Bitmap bmpOut = BitmapFactory.decodeByteArray(imageBytes , 0, imageBytes .length);
            previewImage.setImageBitmap(bmpOut);
        }
    }

}
