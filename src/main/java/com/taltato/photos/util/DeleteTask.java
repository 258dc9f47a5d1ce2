/*
 * Deletes one media entry off the main thread, either a whole burst group by its id or one file by
 * its path, and reports through DeleteListener. A dialog is shown only for tasks built with
 * isConShot and is closed on completion or cancel.
 */
package com.taltato.photos.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.taltato.photos.dialog.BurstShotDeleteDialog;

public class DeleteTask extends AsyncTask<Object, Void, Boolean> {

    public interface DeleteListener {
        void onDeleteInSecure(int id);

        void onDeleteDone();
    }

    private Activity mActivity;
    private DeleteListener mListener;
    private BurstShotDeleteDialog mBurstShotDeleteDialog;

    private boolean mIsConShot;

    private int index;
    private int id;
    private long conShotId;
    private String filePath;

    public DeleteTask(Activity activity, DeleteListener listener,
            boolean isConShot) {
        mActivity = activity;
        mListener = listener;
        mIsConShot = isConShot;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // Parameters must come as Integer index, Integer id, Long burst id and String path, in
        // that order, or these casts throw.
        index = (Integer) params[0];
        id = (Integer) params[1];
        conShotId = (Long) params[2];
        filePath = (String) params[3];

        if (conShotId > 0) {
            PhotosUtils.deleteBurstShot(mActivity.getApplicationContext(),
                    conShotId);
        } else {
            PhotosUtils.delete(mActivity.getApplicationContext(), filePath);
        }

        if (mListener != null) {
            // Called on the worker thread, before onDeleteDone runs on the main thread.
            mListener.onDeleteInSecure(id);
        }

        return true;
    }

    @Override
    protected void onPreExecute() {
        if (mIsConShot) {
            mBurstShotDeleteDialog = new BurstShotDeleteDialog(mActivity);
            mBurstShotDeleteDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mListener != null) {
            mListener.onDeleteDone();
        }

        if (mBurstShotDeleteDialog != null) {
            mBurstShotDeleteDialog.dismiss();
            mBurstShotDeleteDialog = null;
        }
    }

    public void cancel() {
        // After cancellation AsyncTask skips onPostExecute, so onDeleteDone is not called.
        this.cancel(true);
        if (mBurstShotDeleteDialog != null) {
            mBurstShotDeleteDialog.dismiss();
            mBurstShotDeleteDialog = null;
        }
        mActivity = null;
    }
}
