/*
 * Shows a dialog where a sensor ID is typed by hand. Pressing the flash button queues a set-ID
 * command for the position argument with that text, then shows the paired status and plays the
 * connect sound.
 */
package com.sydaro.tktpms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FragmentLearningDid extends DialogFragment {

    TextView mTextView;
    EditText edIdInput;
    Button bFlash;
    Context mContext;

    public static final String EXTRA_POSITION = "com.sydaro.android.temptiresscheme.position";
    private int position;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_learning_mode_id, null);

        Bundle args = getArguments();
        // The argument is unboxed to int, so the dialog must be created through newInstance.
        position = (int) args.getSerializable(EXTRA_POSITION);

        mContext = getActivity();

        edIdInput = v.findViewById(R.id.edIdInput);
        mTextView = v.findViewById(R.id.tvLearningStatus1);
        bFlash = v.findViewById(R.id.bFlash);
        bFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed on exactly as typed.
                String SID = edIdInput.getText().toString();

                byte [] b = CommandManager.get(getActivity()).protocol.setSensorID(position, SID);
                CommandManager.get(getActivity()).addCommand(b);

                // The paired status is shown as soon as the command is queued, without waiting for
                // any reply.
                mTextView.setText(getString(R.string.sensor_paired));
                AudioPlayer audioPlayer = new AudioPlayer();
                audioPlayer.playOneTimes(mContext, R.raw.connect);
            }
        });


        // attach the dialog's layout to the dialog
        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(R.string.learning_mode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }


    /**
     * Wraps the position in the argument bundle that onCreateDialog reads back.
     */
    public static FragmentLearningDid newInstance(int position) {

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_POSITION, position);

        FragmentLearningDid fragment = new FragmentLearningDid();
        fragment.setArguments(args);
        return fragment;
    }

}
