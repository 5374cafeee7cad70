package com.sydaro.tktpms;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import features.Debug;

/**
 * Engineering screen with the shared debug state: the flags first, then every logged command.
 * It listens to Debug only while shown.
 */
public class ActivityDebug extends Activity implements Debug.DelegateDebugUpdate {

    private TextView tvDebug;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            Debug debug = Debug.get();
            StringBuilder sb = new StringBuilder()
                    .append("Send check pin code: ").append(debug.isSendCheckPinCode())
                    .append("\nIs TK2: ").append(debug.getPIsTK2())
                    .append("\nAsked for default info: ").append(debug.getIsAskedForDefInf())
                    .append("\nGot answer default info: ").append(debug.getIsGotAnswerDefInf())
                    .append("\nGot axle formula: ").append(debug.getIsGotAxleFormula())
                    .append("\nProtocol: ").append(debug.getProtocolClassName())
                    .append("\n\nCommands:");
            // The live list may grow on another thread; indexing does not fail as an iterator would.
            List<String> commands = debug.getCommands();
            for (int i = 0; i < commands.size(); i++) {
                sb.append('\n').append(commands.get(i));
            }
            tvDebug.setText(sb);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Debug");
        tvDebug = new TextView(this);
        tvDebug.setTextIsSelectable(true);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(tvDebug);
        setContentView(scrollView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Debug.get().delegateDebugUpdate = this;
        refresh.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Debug.get().delegateDebugUpdate == this) Debug.get().delegateDebugUpdate = null;
    }

    /**
     * Called on whatever thread changed the state, so the view is refreshed on the UI thread.
     */
    @Override
    public void debugInfoUpdated() {
        runOnUiThread(refresh);
    }
}
