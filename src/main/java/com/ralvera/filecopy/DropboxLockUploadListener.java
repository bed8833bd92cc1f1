/*
 * Reports upload progress for a DropboxLockTask. It turns the owner's baseOffset plus the bytes
 * sent into a percentage of fileSize and shows it in the owner's progress dialog, or aborts the
 * owner's upload once the task is cancelled.
 */
package com.ralvera.filecopy;

class DropboxLockUploadListener extends com.dropbox.client2.ProgressListener {
    final DropboxLockTask owner;

    DropboxLockUploadListener(DropboxLockTask owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(long bytesUploaded, long totalSize) {
        // After cancel, each callback calls abort() on the upload instead. Otherwise 300 of 1200 bytes
        // shows 25.
        if(owner.isCancelled()) {
            owner.uploadOperation.abort();
        } else {
            int percent = (int) (100.0 * ((double)(owner.baseOffset + bytesUploaded) / owner.fileSize));
            // The bar only ever rises, so a repeated or lower callback leaves the dialog
            // untouched.
            if(percent > owner.lastPercent) {
                owner.lastPercent = percent;
                owner.progressDialog.setProgress(owner.lastPercent);
            }
        }
    }
}
