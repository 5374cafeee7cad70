/*
 * Shows the odometer reading and a camera button for an inspection screen. Its host activity must
 * be FragmentActivityInspection and must implement DelegateUserPicture. Each edit of the field is
 * pushed to the host as a long, and the photo bitmap is taken from the host rather than kept by
 * this fragment. The active flag decides whether the field is editable and whether a first photo
 * may be taken; once a photo exists, the button opens a viewer activity instead.
 */
package com.sydaro.tktpms;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class FragmentOdometer extends Fragment {
    private String odometerStr = "";
    private EditText etOdometer;
    private TextView tvOdometer;
    private boolean isEditable = true;

    /**
     * True for a new reading and false when built with a stored value. It is restored from saved
     * state and applied to the field at the end of onCreateView.
     */
    private boolean active;

    private ImageButton ibCamera;
    private ImageView ivTest;
    private Bitmap odometerBitmap;
    private String imagePath;
    private Uri imageUri;

    /**
     * Implemented by the host activity, which receives the camera output URI before the camera is
     * launched.
     */
    public interface DelegateUserPicture {
        void updateImageUri(Uri imageUri);
    }

    private static final String ODOMETER_STR = "KEY_ODOMETER_STR";
    private static final String ODOMETER_ACTIVE = "KEY_ODOMETER_ACTIVE";
    private static final String ODOMETER_BITMAP = "KEY_ODOMETER_BITMAP";
    private static final String IMAGE_URI = "KEY_IMAGE_URI";

    public FragmentOdometer() {
        active = true;
    }

    @SuppressLint("ValidFragment")
    public FragmentOdometer(long odometer) {
        this.odometerStr = Long.toString(odometer);
        isEditable = false;
        active = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ODOMETER_STR, odometerStr);
        outState.putBoolean(ODOMETER_ACTIVE, active);
        // The bitmap itself is not saved; onCreateView takes it from the host activity again.
        outState.putParcelable(IMAGE_URI, imageUri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_odometer, container, false);

        etOdometer = rootView.findViewById(R.id.et_odometer);
        tvOdometer = rootView.findViewById(R.id.tv_odometer);

        ibCamera = rootView.findViewById(R.id.ib_camera);
        setPicture(((FragmentActivityInspection) getActivity()).odometerBitmap);

        ibCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // There are three cases: no photo while active starts the camera, any existing
                    // photo opens the viewer, and no photo while inactive does nothing.
                    if (odometerBitmap == null && active) {
                        dispatchTakePictureIntent();
                    } else if (odometerBitmap != null){
                        Intent intent = new Intent(getActivity(), FragmentActivityOdometerPicture.class);
                        intent.putExtra("complete", ((FragmentActivityInspection) getActivity()).isComplete);
                        odometerBitmap = ((FragmentActivityInspection) getActivity()).odometerBitmap;
                        // The host writes the bitmap out and returns its URI, which the viewer
                        // activity then loads.
                        imageUri = ((FragmentActivityInspection) getActivity()).saveBitmap(odometerBitmap);
                        intent.putExtra("imageUri", imageUri);
                        startActivityForResult(intent, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // On recreation the system uses the no-argument constructor, so the saved text and active
        // flag restore what the other constructor had set.
        if (savedInstanceState != null) {
            etOdometer.setText(savedInstanceState.getString(ODOMETER_STR));
            active = savedInstanceState.getBoolean(ODOMETER_ACTIVE);

            odometerBitmap = ((FragmentActivityInspection) getActivity()).odometerBitmap;
            imageUri = savedInstanceState.getParcelable(IMAGE_URI);

            if(odometerBitmap != null) ibCamera.setImageBitmap(odometerBitmap);
        } else
            etOdometer.setText(odometerStr);

        // The watcher is attached after the initial setText, so presetting or restoring the text
        // does not report a value to the host.
        etOdometer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("test", s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                FragmentActivityInspection delegate = (FragmentActivityInspection) getActivity();
                String text = etOdometer.getText().toString();
                // An empty field reports 0 and leaves the markers unchanged. Any other text marks
                // the field filled and is parsed as a long, so "1234" gives setOdometer(1234).
                if (text.equals("")) {
                    text = "0";
                } else {
                    markOdometerFilled();
                }
                delegate.setOdometer(Long.parseLong(text));
            }
        });

        etOdometer.setEnabled(active);
        return rootView;
    }

    public void markUnfilledFields() {
        tvOdometer.setTextColor(Color.RED);
        etOdometer.setBackgroundResource(R.drawable.backtext_warning);
    }

    public void markOdometerFilled() {
        tvOdometer.setTextColor(Color.GREEN);
        etOdometer.setBackgroundResource(R.drawable.backtext_ok);
    }

    /**
     * Returns the value given at construction, or an empty string; typing into the field does not
     * change it.
     */
    public String getOdometerStr() {
        return odometerStr;
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "tmpImg";
        // createTempFile puts generated characters between the prefix and the suffix, so each call
        // gets a new file in the app's pictures folder.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );

        // Save the file path
        imagePath = image.getAbsolutePath();
        return image;
    }

    private void dispatchTakePictureIntent() {
        try {
            File photoFile = createImageFile();

            // The authority string must match the file provider declared for the app.
            imageUri = FileProvider.getUriForFile(getActivity(),
                    "com.sydaro.tktpms.fileprovider",
                    photoFile);

            ((DelegateUserPicture)getActivity()).updateImageUri(imageUri);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Started from the activity rather than the fragment, so onActivityResult arrives
                // at the activity with request code REQUEST_IMAGE_CAPTURE.
                getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 33 and decodes it back, giving a bitmap of the same
     * size but lower quality. The argument is recycled, so callers must use only the returned
     * bitmap.
     */
    static Bitmap compress(Bitmap bitmap){
        // Устанавливаем параметры bitmap
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 33,  baos); // Устанавливаем параметры изображения
        byte[] imageBytes = baos.toByteArray();

        bitmap.recycle();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

        return bitmap;
    }

    public void setCameraVisibility(boolean isCameraVisible) {
        ibCamera.setVisibility(isCameraVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * A null bitmap is ignored, which keeps any current picture. Otherwise the button shows the
     * bitmap and it becomes the photo the click handler checks.
     */
    public synchronized void setPicture(Bitmap bitmap){
        if (bitmap == null) return;

        ibCamera.setImageBitmap(bitmap);
        odometerBitmap = bitmap;
    }

    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_IMAGE_CROP = 2;
}
