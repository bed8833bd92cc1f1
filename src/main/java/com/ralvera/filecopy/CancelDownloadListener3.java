package com.ralvera.filecopy;

import android.content.DialogInterface;

/**
 * 取消下载处理 @see{DownloadFileTask2}
 */
class CancelDownloadListener3 implements DialogInterface.OnClickListener {
    final DownloadFileTask2 task;

    CancelDownloadListener3(DownloadFileTask2 task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.task.fragment.networkClient.setCancelled(true);
        this.task.cancel(true);
    }
}
