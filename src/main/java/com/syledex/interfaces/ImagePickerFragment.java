package com.syledex.interfaces;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.io.InputStream;

/**
 * A fragment without a view that opens the system image picker when it is created, decodes the
 * chosen image and hands it to the listener once: the bitmap, or null when the pick is cancelled
 * or the image cannot be read.
 */
public class ImagePickerFragment extends Fragment {

    public interface OnImagePickedListener {
        void onImagePicked(Bitmap image);
    }

    private OnImagePickedListener listener;

    private final ActivityResultLauncher<String> picker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPicked);

    public void setOnImagePickedListener(OnImagePickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            picker.launch("image/*");
        }
    }

    private void onPicked(Uri uri) {
        Bitmap image = null;
        if (uri != null) {
            try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
                image = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("ImagePickerFragment", "Could not read the picked image: " + e.getMessage());
            }
        }
        if (listener != null) {
            listener.onImagePicked(image);
        }
    }
}
