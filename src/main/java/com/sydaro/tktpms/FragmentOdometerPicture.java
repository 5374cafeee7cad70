/*
 * Displays the odometer photo whose URI arrives in the launching intent, with a back button and a
 * button for taking a replacement photo. The intent's complete flag hides the replacement button.
 * A new photo's URI is stored in the static imageUri, shared by every instance, and the camera
 * result goes to the host activity.
 */
package com.sydaro.tktpms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

public class FragmentOdometerPicture extends Fragment {
    private ImageView ivOdometerPicture;
    private Button backButton;
    private Button newPhotoButton;
    private Bitmap odometerBitmap;
    /**
     * Overwritten from the intent each time the view is created, so a URI set by a new photo lasts
     * only until then.
     */
    public static Uri imageUri;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_button:
                    // Back handling is passed to PrefStatic along with the host activity.
                    PrefStatic.implementBackButtonPressed(getActivity());
                    break;
                case R.id.new_photo_button:
                    dispatchTakePictureIntent();
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Defaults to false when the extra is absent, so the replacement button stays visible.
        boolean isComplete = getActivity().getIntent().getBooleanExtra("complete", false);
        imageUri = getActivity().getIntent().getParcelableExtra("imageUri");
        // Without a URI, or when loading fails, the bitmap stays null and the image view shows
        // nothing.
        if(imageUri != null) odometerBitmap = loadBitmap(imageUri);

        BitmapFactory.Options bfo = new BitmapFactory.Options();
        bfo.inPurgeable = true;

        View rootView = inflater.inflate(R.layout.fragment_inspection_picture, container, false);

        ivOdometerPicture = rootView.findViewById(R.id.iv_odometer_picture);
        backButton = rootView.findViewById(R.id.back_button);
        newPhotoButton = rootView.findViewById(R.id.new_photo_button);

        backButton.setOnClickListener(clickListener);
        newPhotoButton.setOnClickListener(clickListener);

        ivOdometerPicture.setImageBitmap(odometerBitmap);

        if (isComplete)
            newPhotoButton.setVisibility(View.GONE);

        return rootView;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "tmpImg";
        // Each call creates a new, uniquely named JPEG file in the app's pictures folder. The path
        // is reachable only through the returned File.
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );
    }

    static final int REQUEST_IMAGE_CAPTURE = 1;

    private void dispatchTakePictureIntent() {
        try {
            File photoFile = createImageFile();

            // Stored before launching, since the camera writes the full-size image to this URI.
            imageUri = FileProvider.getUriForFile(getActivity(),
                    "com.sydaro.tktpms.fileprovider",
                    photoFile);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Launched from the activity, so the result goes to the activity's
                // onActivityResult with request code 1.
                getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private Bitmap loadBitmap(Uri imageUri){
        try {
            // Reads the full image through the content resolver; an IOException is logged and
            // yields null.
            return MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
