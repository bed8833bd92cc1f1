package com.ralvera.filecopy;

class TransferProgressListener extends com.dropbox.client2.ProgressListener {
    final SyncFileTask owner;

    TransferProgressListener(SyncFileTask owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(long bytesDownloaded, long totalSize) {
        // After cancel, each callback calls abort() on the upload instead. Otherwise 300 of 1200 bytes
        // shows 25.
        if(owner.isCancelled()) {
            owner.uploadOperation.abort();
        } else {
            int temp = (int) (100.0 * ((double)(owner.baseOffset + bytesDownloaded) / owner.fileSize));
            if(temp > owner.lastPercent) {
                owner.lastPercent = temp;
                owner.progressDialog.setProgress(owner.lastPercent);
            }
        }
    }
}
