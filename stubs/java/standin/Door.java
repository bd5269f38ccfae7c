package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the door device (camera, microphone, speaker, lock, Wi-Fi set-up) and its P2P link,
 * which cannot be had here (not the real device). Sessions by DID; while one is open the camera
 * makes 640x480 RGB_565 frames (~15/s) and the microphone 8 kHz PCM; talk-back audio is really
 * G.711 (A-law) encoded and counted. The device's own events (bell press, lock alarm, unlock by a
 * lock user, low battery) are public static methods for whoever plays the device. State sits in
 * the Cloud's device records; Cloud.reset() clears it.
 */
public class Door {

	/** Time between two camera frames; Cloud.reset() sets 66 ms. */
	public static long frameMs;

	static final int W = 640, H = 480, FRAME = W * H * 2;
	private static final int[] PALETTE = { 0xF800, 0x07E0, 0x001F, 0xFFE0, 0x07FF, 0xF81F, 0xFC00, 0x8410 };
	static class Session {
		Cloud.Dev dev;
		boolean open, audio;
		long samples;
	}

	static final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	static final ArrayDeque<byte[]> audio = new ArrayDeque<byte[]>();
	static int nextSession, recId;
	static byte[] frame;
	static long frameNo, frameGiven, shots;
	static boolean decoder, recStop;
	static Cloud.Dev setup;
	static String setupSsid;
	/** Last, so that Door's fields exist when Cloud's first reset clears them. */
	private static final Object LOCK = Cloud.LOCK;

	/** Called by Cloud.reset under the lock: closes every session and drops all media. */
	static void clear() {
		frameMs = 66;
		for (Session s : sessions.values())
			s.open = false;
		sessions.clear();
		audio.clear();
		frame = null;
		decoder = false;
		recStop = true;
		setup = null;
		setupSsid = null;
	}

	private static Session open(int id) {
		Session s = sessions.get(id);
		return s != null && s.open ? s : null;
	}

	private static boolean anyOpen() {
		for (Session s : sessions.values())
			if (s.open)
				return true;
		return false;
	}

	/** Waits on the lock until the given time; false once the session closed. */
	private static boolean waitUntil(Session s, long nanos) throws InterruptedException {
		long left;
		while (s.open && (left = (nanos - System.nanoTime()) / 1000000) > 0)
			LOCK.wait(left);
		return s.open;
	}

	// ---- P2P link ----

	public static int P2Pinit(String init) {
		return 0;
	}

	public static int P2Pconnect(String did) {
		synchronized (LOCK) {
			for (Cloud.Dev x : Cloud.devs.values()) {
				if (x.did.equals(did)) {
					Session s = new Session();
					s.dev = x;
					s.open = true;
					sessions.put(nextSession, s);
					return nextSession++;
				}
			}
			return -1;
		}
	}

	public static int P2PDisconnect(int id) {
		synchronized (LOCK) {
			Session s = sessions.get(id);
			if (s == null)
				return -1;
			s.open = false;
			if (!anyOpen())
				audio.clear();
			LOCK.notifyAll();
			return 0;
		}
	}

	public static String cmdFromP2P(int id, int cmd, int type, String data, int len) {
		synchronized (LOCK) {
			Session s = open(id);
			if (s == null)
				return null;
			switch (type) {
			case 48:
				return "0";
			case 49:
				s.audio = true;
				return "0";
			case 50:
				s.audio = false;
				audio.clear();
				return "0";
			case 53:
				return s.dev.fw;
			case 54:
				return String.valueOf(s.dev.battery);
			default:
				return null;
			}
		}
	}

	public static int PTZ(int id, int camera, int cmd, String s, int len) {
		synchronized (LOCK) {
			Session ss = open(id);
			if (ss == null)
				return -1;
			if (cmd == 51) {
				ss.dev.unlocks++;
			} else if (cmd == 52) {
				ss.dev.fw = ss.dev.cloudFw;
			} else {
				return -1;
			}
			return 0;
		}
	}

	// ---- video ----

	/** RGB_565 colour of pixel (x, y) of camera frame n: colour bars by device, a white box moving with n. */
	public static int pixel(String devId, long n, int x, int y) {
		int box = (int) (n * 8 % (W - 64));
		if (x >= box && x < box + 64 && y >= 208 && y < 272)
			return 0xFFFF;
		return PALETTE[(x / 80 + devId.hashCode()) & 7];
	}

	static byte[] makeFrame(String devId, long n) {
		byte[] f = new byte[FRAME];
		for (int y = 0, i = 0; y < H; y++) {
			for (int x = 0; x < W; x++, i += 2) {
				int p = pixel(devId, n, x, y);
				f[i] = (byte) p;
				f[i + 1] = (byte) (p >> 8);
			}
		}
		return f;
	}

	/** Makes camera frames for the session until it is disconnected. */
	public static int recvVencFromP2P(int id, int cmd) {
		Session s;
		synchronized (LOCK) {
			if ((s = open(id)) == null)
				return -1;
			Cloud.blocked.add(Thread.currentThread());
		}
		try {
			long next = System.nanoTime(), n = 0;
			while (true) {
				synchronized (LOCK) {
					if (!waitUntil(s, next))
						return 0;
				}
				byte[] f = makeFrame(s.dev.id, ++n);
				synchronized (LOCK) {
					if (!s.open)
						return 0;
					frame = f;
					frameNo++;
					LOCK.notifyAll();
				}
				next += frameMs * 1000000;
			}
		} catch (InterruptedException e) {
			return -1;
		} finally {
			synchronized (LOCK) {
				Cloud.blocked.remove(Thread.currentThread());
			}
		}
	}

	public static int DecodeInit() {
		synchronized (LOCK) {
			decoder = true;
			frameGiven = frameNo;
			return 0;
		}
	}

	public static int DecodeRelease() {
		synchronized (LOCK) {
			decoder = false;
			return 0;
		}
	}

	/** Copies the newest frame into the buffer (position left at 0); its size when new, else 0. */
	public static int getFrame(Object buf) {
		synchronized (LOCK) {
			if (!decoder || frame == null || frameNo == frameGiven || !(buf instanceof ByteBuffer))
				return 0;
			ByteBuffer b = (ByteBuffer) buf;
			b.clear();
			b.put(frame, 0, Math.min(FRAME, b.capacity()));
			b.position(0);
			frameGiven = frameNo;
			return FRAME;
		}
	}

	/** Writes every new frame to path (raw RGB_565) until stopRecord or the last session closes. */
	public static int record(String path, int w, int h) {
		int me;
		long last;
		synchronized (LOCK) {
			if (path == null || w * h * 2 != FRAME || !anyOpen())
				return -1;
			me = ++recId;
			recStop = false;
			last = frameNo;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			while (true) {
				byte[] f;
				synchronized (LOCK) {
					Cloud.blocked.add(Thread.currentThread());
					while (!recStop && recId == me && anyOpen() && frameNo == last)
						LOCK.wait();
					if (recStop || recId != me || !anyOpen())
						return 0;
					f = frame;
					last = frameNo;
				}
				out.write(f);
			}
		} catch (Exception e) {
			return -1;
		} finally {
			synchronized (LOCK) {
				Cloud.blocked.remove(Thread.currentThread());
			}
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				// nothing more to write
			}
		}
	}

	public static int stopRecord() {
		synchronized (LOCK) {
			recStop = true;
			LOCK.notifyAll();
			return 0;
		}
	}

	// ---- audio ----

	/** Makes n-sample 8 kHz PCM frames from the microphone, while audio is on, until disconnect. */
	public static int recvAudioFromP2P(int id, int cmd, int n) {
		Session s;
		synchronized (LOCK) {
			if ((s = open(id)) == null || n <= 0)
				return -1;
			Cloud.blocked.add(Thread.currentThread());
		}
		try {
			long next = System.nanoTime();
			while (true) {
				next += n * 1000000000L / 8000;
				synchronized (LOCK) {
					if (!waitUntil(s, next))
						return 0;
					if (!s.audio)
						continue;
					byte[] f = new byte[n * 2];
					for (int i = 0; i < n; i++, s.samples++) {
						int v = (int) (6000 * Math.sin(2 * Math.PI * 660 * s.samples / 8000));
						f[2 * i] = (byte) v;
						f[2 * i + 1] = (byte) (v >> 8);
					}
					if (audio.size() >= 16)
						audio.poll();
					audio.add(f);
				}
			}
		} catch (InterruptedException e) {
			return -1;
		} finally {
			synchronized (LOCK) {
				Cloud.blocked.remove(Thread.currentThread());
			}
		}
	}

	/** Gives the oldest waiting audio frame (position left at 0): 0 when given, -1 when none. */
	public static int getAudioFrame(Object buf) {
		synchronized (LOCK) {
			if (audio.isEmpty() || !(buf instanceof ByteBuffer))
				return -1;
			byte[] f = audio.poll();
			ByteBuffer b = (ByteBuffer) buf;
			b.clear();
			b.put(f, 0, Math.min(f.length, b.capacity()));
			b.position(0);
			return 0;
		}
	}

	/** Encodes 16-bit little-endian PCM to G.711 A-law for the device's speaker; the byte count. */
	public static int encodeAudioG711(int id, int cmd, byte[] data, int len) {
		synchronized (LOCK) {
			Session s = open(id);
			if (s == null || data == null)
				return -1;
			int n = Math.min(len, data.length) / 2;
			byte[] out = new byte[n];
			for (int i = 0; i < n; i++)
				out[i] = alaw((short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8)));
			s.dev.g711 += out.length;
			return out.length;
		}
	}

	static byte alaw(int pcm) {
		int mask = 0xD5, seg = 0;
		pcm >>= 3;
		if (pcm < 0) {
			mask = 0x55;
			pcm = -pcm - 1;
		}
		while (seg < 8 && pcm >= (0x20 << seg))
			seg++;
		if (seg >= 8)
			return (byte) (0x7F ^ mask);
		int a = (seg << 4) | ((seg < 2 ? pcm >> 1 : pcm >> seg) & 0x0F);
		return (byte) (a ^ mask);
	}

	// ---- Wi-Fi set-up ----

	public static int peizhi(char cmd, byte[] ssid, int len) {
		synchronized (LOCK) {
			if (cmd != 0xf5 || setup == null || ssid == null || len <= 0 || len > ssid.length)
				return -1;
			try {
				setupSsid = new String(ssid, 0, len, "GBK");
			} catch (IOException e) {
				return -1;
			}
			return 0;
		}
	}

	public static int peizhi0(char cmd, String pwd, int len) {
		synchronized (LOCK) {
			if (cmd != 0xf4 || setup == null || setupSsid == null || pwd == null || len > pwd.length())
				return -1;
			setup.wifiSsid = setupSsid;
			setup.wifiPwd = pwd.substring(0, len);
			setup = null;
			setupSsid = null;
			return 0;
		}
	}

	// ---- the device's own events and state, for whoever plays the device ----

	private static Cloud.Dev dev(String devId) {
		Cloud.Dev x = Cloud.devs.get(devId);
		if (x == null)
			throw new IllegalArgumentException("no device " + devId);
		return x;
	}

	/** A press of the bell: three camera pictures go to the cloud, then the ring is pushed. Returns the event time. */
	public static String pressBell(String devId) {
		synchronized (LOCK) {
			dev(devId);
		}
		String t = Cloud.now();
		for (int i = 1; i <= 3; i++)
			Cloud.upload(devId + "/" + t.substring(0, 8) + "/cloud/" + t + "0" + i + ".jpg", jpeg(devId, ++shots * 10));
		synchronized (LOCK) {
			Cloud.Dev x = dev(devId);
			Cloud.pushDev(x, "<PUSH>" + Cloud.el("devName", Cloud.enc(x.name)) + Cloud.el("devID", x.id)
					+ Cloud.el("devDID", x.did) + Cloud.el("event", "1") + Cloud.el("time", t) + "</PUSH>");
		}
		return t;
	}

	private static byte[] jpeg(String devId, long n) {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int p = pixel(devId, n, x, y);
				img.setRGB(x, y, ((p >> 11) << 19) | (((p >> 5) & 0x3F) << 10) | ((p & 0x1F) << 3));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** The lock raises an alarm (message 1 illegal opening, 2 violence, 3 mechanical key). */
	public static void lockAlarm(String devId, int message) {
		synchronized (LOCK) {
			Cloud.Dev x = dev(devId);
			Cloud.pushDev(x, "<PUSH>" + Cloud.el("devId", x.id) + Cloud.el("message", String.valueOf(message))
					+ Cloud.el("time", Cloud.now()) + "</PUSH>");
		}
	}

	/**
	 * A lock user opens the lock (keyType 1 password, 2 finger, 3 card, 5/6 duress...). Pushed when the
	 * device's unlock push and the user's push are on. False for a name the lock does not know.
	 */
	public static boolean unlockBy(String devId, String userName, int keyType) {
		synchronized (LOCK) {
			Cloud.Dev x = dev(devId);
			for (String[] u : x.users) {
				if (u[0].equals(userName)) {
					x.unlocks++;
					if ("1".equals(x.unlockPush) && "1".equals(u[2]))
						Cloud.pushDev(x, "<PUSH>" + Cloud.el("devId", x.id) + Cloud.el("userName", Cloud.enc(userName))
								+ Cloud.el("keyType", String.valueOf(keyType)) + Cloud.el("time", Cloud.now()) + "</PUSH>");
					return true;
				}
			}
			return false;
		}
	}

	/** The battery drops to level and the device reports it. */
	public static void lowBattery(String devId, int level) {
		synchronized (LOCK) {
			Cloud.Dev x = dev(devId);
			x.battery = level;
			Cloud.pushDev(x, "<PUSH>" + Cloud.el("devName", Cloud.enc(x.name)) + Cloud.el("devID", x.id)
					+ Cloud.el("devBattery", String.valueOf(level)) + "</PUSH>");
		}
	}

	/** Sets the battery level without a report. */
	public static void setBattery(String devId, int level) {
		synchronized (LOCK) {
			dev(devId).battery = level;
		}
	}

	/** The device opens its "AP_doorbell" access point and waits for peizhi/peizhi0. */
	public static void enterSetup(String devId) {
		synchronized (LOCK) {
			setup = dev(devId);
			setupSsid = null;
		}
	}

	public static long g711Bytes(String devId) {
		synchronized (LOCK) {
			return dev(devId).g711;
		}
	}

	/** Times the door was unlocked, by the app (PTZ 51) or by a lock user. */
	public static int unlocks(String devId) {
		synchronized (LOCK) {
			return dev(devId).unlocks;
		}
	}

	public static String firmware(String devId) {
		synchronized (LOCK) {
			return dev(devId).fw;
		}
	}

	public static String wifiSsid(String devId) {
		synchronized (LOCK) {
			return dev(devId).wifiSsid;
		}
	}

	public static String wifiPassword(String devId) {
		synchronized (LOCK) {
			return dev(devId).wifiPwd;
		}
	}

	public static boolean audioOn(String devId) {
		synchronized (LOCK) {
			for (Session s : sessions.values())
				if (s.open && s.audio && s.dev.id.equals(devId))
					return true;
			return false;
		}
	}

	public static int openSessions() {
		synchronized (LOCK) {
			int n = 0;
			for (Session s : sessions.values())
				if (s.open)
					n++;
			return n;
		}
	}
}
