/*
 * Shows the screenshot passed in the arguments as a preview and, on the send button, hands the
 * user's text to a mail app through a chooser. The screenshot URI read in onCreate decides two
 * things: whether the preview is shown or hidden, and whether the mail is typed image/jpeg with
 * the screenshot attached as a stream or sent as plain text.
 */
package com.torviren.quavero.feedback;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.torviren.quavero.R;
import com.torviren.quavero.util.IntentLauncher;

/**
 * Feedback form: the user's text, sent by mail with the screenshot of the screen they came from.
 */
public class FeedbackFragment extends Fragment implements View.OnClickListener {
    private Uri screenshot;
    private EditText message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the screenshot stays null, so the preview is hidden and the mail goes
        // out as plain text.
        if (getArguments() != null) {
            screenshot = getArguments().getParcelable(IntentLauncher.KEY_SCREENSHOT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        message = (EditText) view.findViewById(R.id.feedback_message);
        ImageView preview = (ImageView) view.findViewById(R.id.screenshot);
        if (screenshot != null) {
            preview.setImageURI(screenshot);
        } else {
            // GONE rather than INVISIBLE, so the missing preview takes no space in the layout.
            preview.setVisibility(View.GONE);
        }
        view.findViewById(R.id.send).setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.feedback_title);
    }

    @Override
    public void onClick(View v) {
        // The MIME type follows the attachment. EXTRA_EMAIL expects an array, so the single
        // address is wrapped in one.
        Intent mail = new Intent(Intent.ACTION_SEND)
                .setType(screenshot != null ? "image/jpeg" : "text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.feedback_address)})
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject))
                .putExtra(Intent.EXTRA_TEXT, message.getText().toString());
        if (screenshot != null) {
            mail.putExtra(Intent.EXTRA_STREAM, screenshot);
        }
        startActivity(Intent.createChooser(mail, getString(R.string.feedback_title)));
    }
}
