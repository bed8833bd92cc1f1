/*
 * Stand-in for a NextDrive Wi-Fi drive (a device, which can't be had here). It announces one
 * drive to the app's discovery port on this machine every two seconds, as a drive does on its
 * network, and, given a folder, serves that folder at host:port as the drive's web server does
 * (see DriveServer). Start it with
 *   java -cp target/classes nextdrive.DriveStandIn <uid> <name> <host:port> <lockState> [<folder> [<password> [<settings.properties>]]]
 * Without a folder it only announces. A test starts the server alone, on a free loopback port,
 * with start(folder, password) (once a drive), and ends them with stop().
 */
package nextdrive;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DriveStandIn {
	/** The port LauncherActivity's ServiceDiscoveryTask listens on. */
	public static final int DISCOVERY_PORT = 54321;

	/**
	 * One announcement, in the form LauncherActivity.handlePacket reads: uid, name and address
	 * as modified UTF-8 strings, then the lock state as an int.
	 */
	public static byte[] announcement(String uid, String name, String address, int lockState) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(uid);
		out.writeUTF(name);
		out.writeUTF(address);
		out.writeInt(lockState);
		out.flush();
		return bytes.toByteArray();
	}

	public static void announce(byte[] packet) throws IOException {
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), DISCOVERY_PORT));
		} finally {
			socket.close();
		}
	}

	private static java.util.List<HttpServer> servers = new java.util.ArrayList<HttpServer>();

	/**
	 * Serves folder as a drive on a free loopback port, and returns that port. An empty or null
	 * password leaves the drive open. Each call starts one more drive.
	 */
	public static int start(File folder, String password) throws IOException {
		return start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), new DriveServer(folder, password, "NextDrive", null));
	}

	/**
	 * As start(folder, password), keeping the drive's name, password and Wi-Fi in settings, whose
	 * network.N=ssid,capabilities entries are the networks it sees.
	 */
	public static int start(File folder, String password, File settings) throws IOException {
		return start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), new DriveServer(folder, password, "NextDrive", settings));
	}

	static synchronized int start(InetSocketAddress address, DriveServer drive) throws IOException {
		HttpServer server = HttpServer.create(address, 0);
		servers.add(server);
		server.createContext("/", drive);
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "nextdrive-stand-in");
				thread.setDaemon(true);
				return thread;
			}
		}));
		server.start();
		return server.getAddress().getPort();
	}

	/** Stops every drive that start() started. */
	public static synchronized void stop() {
		for (HttpServer server : servers) {
			server.stop(0);
		}
		servers.clear();
	}

	public static void main(String[] args) throws Exception {
		String address = args[2];
		DriveServer drive = null;
		if (args.length > 4) {
			drive = new DriveServer(new File(args[4]), args.length > 5 ? args[5] : "", args[1],
					args.length > 6 ? new File(args[6]) : null);
			int colon = address.lastIndexOf(':');
			String host = colon == -1 ? address : address.substring(0, colon);
			int port = colon == -1 ? 80 : Integer.parseInt(address.substring(colon + 1));
			start(new InetSocketAddress(host, port), drive);
		}
		while (true) {
			// The drive announces the name it was last given.
			String name = args[1];
			if (drive != null) {
				synchronized (drive) {
					name = drive.name;
				}
			}
			announce(announcement(args[0], name, address, Integer.parseInt(args[3])));
			Thread.sleep(2000);
		}
	}
}
