/*
 * Wires a save button and four share buttons to the host activity's media file. Each share fills
 * the button's intent with a content URI, the host's MIME type and a read grant, counts the share,
 * then starts the intent built by Intents.createShareIntent; the next onResume posts
 * ShareDoneEvent once. Save copies the file into Pictures/Fabby and has the copy scanned.
 */
package com.norletix.apps.fabby.ui.share;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.norletix.apps.fabby.AppConfig;
import com.norletix.apps.fabby.events.BusManager;
import com.norletix.apps.fabby.events.impl.ShareDoneEvent;
import com.norletix.apps.fabby.ui.widget.ShareButton;
import com.norletix.apps.fabby.util.Intents;
import com.fabby.android.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Share controls for the host's media file: each share button sends the file through the
 * chooser and counts the share; save copies it into the gallery folder and has it scanned.
 */
public class ShareControlsFragment extends Fragment implements View.OnClickListener, ShareButton.ShareListener {

    /** The screen that owns the file to share. */
    public interface ShareControlsHost {
        /**
         * Read on every share and save, so it must point at an existing file by then.
         */
        File getMediaFile();

        String getMimeType();
    }

    /**
     * Set when a share starts and cleared on the next resume; as a plain field it is lost if the
     * fragment is recreated.
     */
    private boolean shareRecorded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_share_controls, container, false);
        view.findViewById(R.id.saveButton).setOnClickListener(this);
        // The save button uses this fragment's onClick; the four share buttons report through
        // onShare instead.
        for (int id : new int[]{R.id.facebookShareButton, R.id.instagramShareButton,
                R.id.messengerShareButton, R.id.otherShareButton}) {
            ((ShareButton) view.findViewById(id)).setShareListener(this);
        }
        return view;
    }

    private ShareControlsHost host() {
        // The hosting activity must implement ShareControlsHost, or this cast throws
        // ClassCastException.
        return (ShareControlsHost) getActivity();
    }

    @Override
    public void onShare(ShareButton button, Intent intent) {
        Context context = getContext();
        // The authority string must match the FileProvider authority declared for the app.
        Uri uri = FileProvider.getUriForFile(context, "com.fabby.android", host().getMediaFile());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(host().getMimeType());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Read, add one, write: a count of 3 becomes 4, under the same key and file that AppConfig
        // reads.
        context.getSharedPreferences("pref-app-config", Context.MODE_PRIVATE).edit()
                .putInt("pref-shares-count", AppConfig.getSharesCount(context) + 1).apply();
        shareRecorded = true;
        startActivity(Intents.createShareIntent(context, intent));
    }

    @Override
    public void onClick(View view) {
        File galleryDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fabby");
        try {
            // commons-io creates the folder if needed and replaces a file of the same name.
            FileUtils.copyFileToDirectory(host().getMediaFile(), galleryDir);
            // The scan makes the copy visible to the media store, as the effects screen's save does.
            MediaScannerConnection.scanFile(getContext(),
                    new String[]{new File(galleryDir, host().getMediaFile().getName()).toString()}, null, null);
            Toast.makeText(getContext(), R.string.saved, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(getContext(), R.string.app_error_picture_save, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from a share: the host shows the rate dialog.
        if (shareRecorded) {
            // Cleared before posting, so a later resume without a new share posts nothing.
            shareRecorded = false;
            BusManager.instance.post(new ShareDoneEvent());
        }
    }
}
