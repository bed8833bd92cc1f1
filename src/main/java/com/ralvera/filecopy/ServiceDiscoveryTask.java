/*
 * Listens for UDP datagrams on port 54321 in the background and hands each payload to the launcher
 * activity on the UI thread. doInBackground loops on a blocking receive until the task is
 * cancelled, copying and publishing every packet; onProgressUpdate then passes each copy to
 * handlePacket.
 */
package com.ralvera.filecopy;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

import com.ralvera.als.helpers.Logger;

class ServiceDiscoveryTask extends AsyncTask<Void, byte[], Void> {
	final LauncherActivity activity;
	DatagramSocket socket;

	ServiceDiscoveryTask(LauncherActivity activity){
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try
		{
			// receive blocks, so isCancelled is checked only between packets; if the socket is
			// closed, receive throws SocketException, which the empty catch below treats as a
			// normal end.
			socket = new DatagramSocket(54321);
			// A datagram longer than 512 bytes is cut to the buffer's length.
			byte[] buffer = new byte[512];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			while (!isCancelled()){
				socket.receive(packet);
				// The buffer is reused by the next receive, so only a copy trimmed to the received
				// length is published; a 40-byte datagram yields a 40-byte array.
				publishProgress(Arrays.copyOf(packet.getData(), packet.getLength()));
			}
		} catch (SocketException e){
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (socket!=null)
				socket.close();
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		Logger.log("LauncherActivity", "ServiceDiscoveryTask Cancelled");
		super.onCancelled();
	}

	@Override
	protected void onProgressUpdate(byte[]... values) {
		try {
			// An IOException from handlePacket is only printed, so one bad packet does not stop
			// the listener.
			activity.handlePacket(values[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onProgressUpdate(values);
	}
}
