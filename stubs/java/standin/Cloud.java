package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the vendor's cloud server, which cannot be had here (not the real server): accounts,
 * devices, sharing, lock users, app unlock keys, firmware versions, the push channel, and the cloud
 * pictures, served over HTTP on this machine at GET /<key> (port: system property
 * standin.picture.port, default 18089). Every answer is worked out from the request and the state
 * kept here, seeded from seed.properties. Reached through NativeLib; tests use reset() and the
 * public hooks.
 */
public class Cloud {

	/** Idle spell after which recvBuff wakes with "TIMEOUT" (under the app's 45 s heartbeat); reset() sets 20 s. */
	public static long pushIdleMs;
	/** Time an owner has to answer a share request before the asker gets the timeout push; reset() sets 60 s. */
	public static long shareTimeoutMs;

	static final Object LOCK = new Object();
	/** account -> {password, userId} */
	static final Map<String, String[]> accounts = new TreeMap<String, String[]>();
	static final Map<String, Dev> devs = new TreeMap<String, Dev>();
	static final Map<String, ArrayDeque<String>> queues = new HashMap<String, ArrayDeque<String>>();
	/** "owner|asker|devId" -> the timeout of an unanswered share request */
	static final Map<String, TimerTask> pending = new HashMap<String, TimerTask>();
	/** uploaded picture key -> {hash, putTime} */
	static final Map<String, String[]> pictures = new TreeMap<String, String[]>();
	/** threads waiting in a blocking call, woken and joined by reset */
	static final Set<Thread> blocked = new HashSet<Thread>();
	static final Timer timer = new Timer("standin-cloud", true);
	static final int port = Integer.getInteger("standin.picture.port", 18089);
	static final File picDir = new File(System.getProperty("java.io.tmpdir"), "standin-cloud-" + port);
	static HttpServer server;
	static String channelUser;
	static boolean connected, reachable = true;
	static int channel, heartbeats, generation;
	/** The generation (count of resets) a thread was made in: a thread inherits its maker's. */
	static final InheritableThreadLocal<Integer> born = new InheritableThreadLocal<Integer>();

	/** A device as the cloud and the device itself know it. */
	static class Dev {
		String id, key, did, name, owner, fw, cloudFw, unlockKey, unlockPush = "1", wifiSsid, wifiPwd;
		int battery, unlocks;
		long g711;
		final List<String> shared = new ArrayList<String>();
		/** {name, lock key, bPush} */
		final List<String[]> users = new ArrayList<String[]>();
	}

	static {
		reset();
	}

	/**
	 * Restores the seed and the default timings, closes the push channel and every device session,
	 * wakes and joins blocked calls; push channel calls of threads made before it park (parkIfStale).
	 */
	public static void reset() {
		List<Thread> woken;
		synchronized (LOCK) {
			accounts.clear();
			devs.clear();
			queues.clear();
			for (TimerTask t : pending.values())
				t.cancel();
			pending.clear();
			for (String k : pictures.keySet())
				new File(picDir, k).delete();
			pictures.clear();
			channelUser = null;
			connected = false;
			reachable = true;
			channel++;
			heartbeats = 0;
			born.set(++generation);
			pushIdleMs = 20000;
			shareTimeoutMs = 60000;
			Door.clear();
			loadSeed();
			LOCK.notifyAll();
			woken = new ArrayList<Thread>(blocked);
		}
		woken.remove(Thread.currentThread());
		for (Thread t : woken) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
		startServer();
	}

	private static void loadSeed() {
		Properties p = new Properties();
		try {
			InputStream in = Cloud.class.getResourceAsStream("seed.properties");
			p.load(in);
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Sorted keys: account., device. come before firmware., lockusers., unlockkey.
		for (String k : new TreeSet<String>(p.stringPropertyNames())) {
			String id = k.substring(k.indexOf('.') + 1), val = p.getProperty(k);
			String[] v = val.split(",");
			if (k.startsWith("account.")) {
				accounts.put(id, v);
			} else if (k.startsWith("device.")) {
				Dev d = new Dev();
				d.id = id;
				d.key = v[0];
				d.did = v[1];
				d.name = v[2];
				d.owner = v[3].equals("-") ? null : v[3];
				d.fw = d.cloudFw = v[4];
				d.battery = Integer.parseInt(v[5]);
				devs.put(id, d);
			} else if (k.startsWith("firmware.")) {
				devs.get(id).cloudFw = val;
			} else if (k.startsWith("lockusers.")) {
				for (String u : val.split(";"))
					devs.get(id).users.add(u.split(":"));
			} else if (k.startsWith("unlockkey.")) {
				devs.get(id).unlockKey = val;
			}
		}
	}

	// ---- JNI.getString: one request, one reply ----

	public static String getString(char cmd, String xml, int len) {
		Document d = null;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			d = f.newDocumentBuilder().parse(new ByteArrayInputStream(
					xml.substring(0, Math.max(0, Math.min(len, xml.length()))).getBytes("UTF-8")));
		} catch (Exception e) {
			// an unreadable request gets Result 1 below
		}
		synchronized (LOCK) {
			if (!reachable || xml == null)
				return null;
			if (d == null)
				return rsp("1", "");
			String acc = account(v(d, "userId"));
			String id = v(d, "devId");
			Dev x = id == null ? null : devs.get(id);
			switch (cmd) {
			case 0x80:
				return login(v(d, "Account"), v(d, "Password"));
			case 0x85:
				if (acc == null || x == null || !x.key.equals(v(d, "devKey")))
					return rsp("1", "");
				if (x.owner != null && !x.owner.equals(acc))
					return rsp("2", el("Account", x.owner));
				x.owner = acc;
				x.shared.remove(acc);
				return rsp("0", "");
			case 0x8b:
				if (acc == null || x == null || x.owner == null || x.owner.equals(acc)
						|| !x.owner.equals(v(d, "ownerAccount")))
					return rsp("1", "");
				askShare(acc, x);
				return rsp("0", "");
			case 0x8d:
				return answerShare(acc, v(d, "askAccount"), x, v(d, "result"));
			case 0x86:
				if (acc == null || x == null)
					return rsp("1", "");
				if (acc.equals(x.owner)) {
					x.owner = null;
					x.shared.clear();
				} else if (!x.shared.remove(acc)) {
					return rsp("1", "");
				}
				return rsp("0", "");
			case 0x87:
				String name = dec(v(d, "devName"));
				if (x == null || name == null)
					return rsp("1", "");
				x.name = name;
				return rsp("0", "");
			case 0x93:
				String neu = v(d, "keyNew");
				if (acc == null || neu == null || !accounts.get(acc)[0].equals(v(d, "keyOld")))
					return rsp("1", "");
				accounts.get(acc)[0] = neu;
				return rsp("0", "");
			case '5':
				return x == null ? rsp("1", "") : rsp("0", el("Version", x.cloudFw));
			default:
				if ("zyptqsruw".indexOf(cmd) < 0)
					return null;
				return x == null ? rsp("1", "") : lock(cmd, d, acc, x);
			}
		}
	}

	private static String login(String a, String pwd) {
		String[] acc = a == null ? null : accounts.get(a);
		if (acc == null)
			return rsp("2", "");
		if (!acc[0].equals(pwd))
			return rsp("1", "");
		channelUser = a;
		LOCK.notifyAll();
		StringBuilder b = new StringBuilder(el("userId", acc[1]));
		for (Dev x : devs.values()) {
			String own = a.equals(x.owner) ? "1" : x.shared.contains(a) ? "0" : null;
			if (own != null)
				b.append("<Dev>").append(el("devID", x.id)).append(el("devName", enc(x.name)))
						.append(el("devDID", x.did)).append(el("own", own)).append(el("devType", "1"))
						.append(el("bind", "1")).append(el("gateway", "0")).append(el("devStatus", "1"))
						.append("</Dev>");
		}
		return rsp("0", b.toString());
	}

	/** Lock and security requests of one device: z y p t q s r u w. */
	private static String lock(char cmd, Document d, String acc, Dev x) {
		String user = dec(v(d, "lockUser")), key = v(d, "lockKey"), bit = v(d, "bSet");
		String[] u = null;
		for (String[] e : x.users)
			if (e[0].equals(user))
				u = e;
		switch (cmd) {
		case 'z':
			return rsp("0", el("bSet", x.unlockPush));
		case 'y':
			if (!"0".equals(bit) && !"1".equals(bit))
				return rsp("1", "");
			x.unlockPush = bit;
			return rsp("0", el("bSet", bit));
		case 'p':
			if (user == null || key == null)
				return rsp("1", "");
			if (u != null)
				return rsp("2", "");
			for (String[] e : x.users)
				if (e[1].equals(key))
					return rsp("3", "");
			x.users.add(new String[] { user, key, "1" });
			return rsp("0", "");
		case 't':
			StringBuilder b = new StringBuilder();
			for (String[] e : x.users)
				b.append("<user>").append(el("lockUser", enc(e[0]))).append(el("bPush", e[2])).append("</user>");
			return rsp("0", b.toString());
		case 'q':
			return rsp(u != null && x.users.remove(u) ? "0" : "1", "");
		case 's':
			bit = v(d, "bPush");
			if (u == null || (!"0".equals(bit) && !"1".equals(bit)))
				return rsp("1", "");
			u[2] = bit;
			return rsp("0", "");
		case 'r':
			key = v(d, "appUnlockKey");
			if (key == null)
				return rsp("1", "");
			if (x.unlockKey != null)
				return rsp("2", "");
			x.unlockKey = key;
			return rsp("0", "");
		case 'u':
			key = v(d, "appUnlockKey");
			if (acc == null || key == null || x.unlockKey == null || own(acc, x.id) == null)
				return rsp("1", "");
			if (!x.unlockKey.equals(v(d, "userKey")))
				return rsp("2", "");
			x.unlockKey = key;
			return rsp("0", "");
		case 'w':
			return x.unlockKey == null ? rsp("1", "") : rsp("0", el("appUnlockKey", x.unlockKey));
		default:
			return null;
		}
	}

	private static void askShare(final String asker, final Dev x) {
		final String k = x.owner + "|" + asker + "|" + x.id, owner = x.owner;
		TimerTask old = pending.remove(k);
		if (old != null)
			old.cancel();
		TimerTask t = new TimerTask() {
			public void run() {
				synchronized (LOCK) {
					if (pending.get(k) == this) {
						pending.remove(k);
						push(asker, "<PUSH>" + el("account", owner) + el("devId", x.id) + "</PUSH>");
					}
				}
			}
		};
		pending.put(k, t);
		timer.schedule(t, shareTimeoutMs);
		push(owner, "<PUSH>" + el("askAccount", asker) + el("devId", x.id) + el("devName", enc(x.name)) + "</PUSH>");
	}

	private static String answerShare(String owner, String asker, Dev x, String result) {
		TimerTask t = x == null ? null : pending.get(owner + "|" + asker + "|" + x.id);
		if (t == null || (!"0".equals(result) && !"1".equals(result)))
			return rsp("1", "");
		t.cancel();
		pending.remove(owner + "|" + asker + "|" + x.id);
		if (result.equals("0") && !x.shared.contains(asker))
			x.shared.add(asker);
		push(asker, "<PUSH>" + el("Account", owner) + el("devId", x.id) + el("Result", result) + "</PUSH>");
		return rsp("0", "");
	}

	// ---- push channel ----

	public static int initService() {
		return 0;
	}

	public static int connectService() {
		synchronized (LOCK) {
			parkIfStale();
			if (!reachable)
				return 0;
			connected = true;
			LOCK.notifyAll();
			return ++channel;
		}
	}

	/** The next push for the channel's user; "TIMEOUT" after an idle spell; null once the channel is closed. */
	public static String recvBuff() {
		synchronized (LOCK) {
			int ch = channel;
			long end = System.currentTimeMillis() + pushIdleMs;
			try {
				while (true) {
					parkIfStale();
					if (!connected || channel != ch)
						return null;
					ArrayDeque<String> q = channelUser == null ? null : queues.get(channelUser);
					if (q != null && !q.isEmpty())
						return q.poll();
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						return "TIMEOUT";
					LOCK.wait(left);
				}
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	/**
	 * A thread made before the last reset() (a push service of an earlier test) stays here for good,
	 * so that nothing it receives, sends or fails reaches a later test. Called holding LOCK.
	 */
	private static void parkIfStale() {
		Integer g = born.get();
		while (g != null && g != generation) {
			try {
				LOCK.wait();
			} catch (InterruptedException e) {
				// stays parked
			}
		}
	}

	public static int closeSocket() {
		synchronized (LOCK) {
			parkIfStale();
			connected = false;
			channel++;
			LOCK.notifyAll();
			return 0;
		}
	}

	public static String heartBeat(char cmd, String xml, int len) {
		synchronized (LOCK) {
			parkIfStale();
			if (!reachable || !connected || cmd != '.' || xml == null)
				return null;
			heartbeats++;
			int i = xml.indexOf("<userId>"), j = xml.indexOf("</userId>");
			return rsp(i >= 0 && j > i && account(xml.substring(i + 8, j)) != null ? "0" : "1", "");
		}
	}

	static void push(String account, String body) {
		ArrayDeque<String> q = queues.get(account);
		if (q == null)
			queues.put(account, q = new ArrayDeque<String>());
		q.add("<?xml version=\"1.0\"?>" + body);
		LOCK.notifyAll();
	}

	/** Pushes to every account that owns or shares the device. */
	static void pushDev(Dev x, String body) {
		if (x.owner != null)
			push(x.owner, body);
		for (String a : x.shared)
			push(a, body);
	}

	// ---- cloud pictures ----

	public static void upload(String key, byte[] data) {
		String hash = "";
		try {
			File f = new File(picDir, key);
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			out.write(data);
			out.close();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
				hash += String.format("%02x", b & 0xff);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		synchronized (LOCK) {
			pictures.put(key, new String[] { hash, String.valueOf(System.currentTimeMillis() * 10000) });
		}
		startServer();
	}

	public static String listFile(String prefix) {
		synchronized (LOCK) {
			if (!reachable || prefix == null)
				return null;
			StringBuilder b = new StringBuilder();
			for (Map.Entry<String, String[]> e : pictures.entrySet())
				if (e.getKey().startsWith(prefix))
					b.append(b.length() == 0 ? "" : ",").append("{\"key\":\"").append(e.getKey())
							.append("\",\"hash\":\"").append(e.getValue()[0])
							.append("\",\"mimeType\":\"image/jpeg\",\"putTime\":").append(e.getValue()[1]).append('}');
			return "{\"items\":[" + b + "]}";
		}
	}

	/** Serves GET /<key> from the picture folder (shared with any other stand-in on this port). */
	static synchronized void startServer() {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		} catch (IOException e) {
			return; // the port is held by another stand-in, which serves the same folder
		}
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String key = ex.getRequestURI().getPath().substring(1);
				File f = new File(picDir, key);
				byte[] b = "GET".equals(ex.getRequestMethod()) && !key.contains("..") && f.isFile()
						? Files.readAllBytes(f.toPath()) : null;
				if (b == null) {
					ex.sendResponseHeaders(404, -1);
				} else {
					ex.getResponseHeaders().set("Content-Type", "image/jpeg");
					ex.sendResponseHeaders(200, b.length);
					ex.getResponseBody().write(b);
				}
				ex.close();
			}
		});
		server.start();
	}

	// ---- helpers ----

	static String account(String userId) {
		for (Map.Entry<String, String[]> e : accounts.entrySet())
			if (e.getValue()[1].equals(userId))
				return e.getKey();
		return null;
	}

	static String v(Document d, String tag) {
		NodeList l = d.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	static String rsp(String result, String body) {
		return "<?xml version=\"1.0\"?><RSP><Result>" + result + "</Result>" + body + "</RSP>";
	}

	static String el(String tag, String val) {
		return "<" + tag + ">" + val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + tag + ">";
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "gb2312");
		} catch (Exception e) {
			return s;
		}
	}

	static String dec(String s) {
		try {
			return s == null ? null : URLDecoder.decode(s, "gb2312");
		} catch (Exception e) {
			return null;
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	// ---- test hooks: act as another account, look at the state ----

	/** The account askAccount asks the owner of devId for a share (as 0x8b does); returns its Result. */
	public static int requestShare(String askAccount, String devId) {
		synchronized (LOCK) {
			Dev x = devs.get(devId);
			String[] a = accounts.get(askAccount);
			return result(getString((char) 0x8b, "<REQ><userId>" + (a == null ? "" : a[1]) + "</userId><devId>" + devId
					+ "</devId><ownerAccount>" + (x == null ? "" : x.owner) + "</ownerAccount></REQ>", 999));
		}
	}

	/** The owner answers a share request (as 0x8d does); returns its Result. */
	public static int answerShare(String ownerAccount, String askAccount, String devId, boolean accept) {
		synchronized (LOCK) {
			String[] a = accounts.get(ownerAccount);
			return result(getString((char) 0x8d, "<REQ><userId>" + (a == null ? "" : a[1]) + "</userId><askAccount>"
					+ askAccount + "</askAccount><devId>" + devId + "</devId><result>" + (accept ? 0 : 1) + "</result></REQ>", 999));
		}
	}

	private static int result(String r) {
		return r == null ? -1 : Integer.parseInt(r.replaceAll(".*<Result>(\\d+)</Result>.*", "$1"));
	}

	/** "1" when the account owns the device, "0" when it is shared with it, else null. */
	public static String own(String account, String devId) {
		synchronized (LOCK) {
			Dev x = devs.get(devId);
			return x == null ? null : account.equals(x.owner) ? "1" : x.shared.contains(account) ? "0" : null;
		}
	}

	/** The pushes waiting for an account (not yet received). */
	public static List<String> pushesFor(String account) {
		synchronized (LOCK) {
			ArrayDeque<String> q = queues.get(account);
			return q == null ? new ArrayList<String>() : new ArrayList<String>(q);
		}
	}

	/** The server drops the push channel: a waiting recvBuff returns null. */
	public static void dropChannel() {
		closeSocket();
	}

	/** An unreachable cloud answers nothing: getString, listFile, heartBeat give null, connectService 0. */
	public static void setReachable(boolean on) {
		synchronized (LOCK) {
			reachable = on;
			if (!on)
				closeSocket();
		}
	}

	public static int heartbeats() {
		synchronized (LOCK) {
			return heartbeats;
		}
	}

	public static String password(String account) {
		synchronized (LOCK) {
			String[] a = accounts.get(account);
			return a == null ? null : a[0];
		}
	}

	public static String deviceName(String devId) {
		synchronized (LOCK) {
			return devs.get(devId).name;
		}
	}

	/** Lock users of a device as "name=bPush". */
	public static List<String> lockUsers(String devId) {
		synchronized (LOCK) {
			List<String> l = new ArrayList<String>();
			for (String[] u : devs.get(devId).users)
				l.add(u[0] + "=" + u[2]);
			return l;
		}
	}

	public static String appUnlockKey(String devId) {
		synchronized (LOCK) {
			return devs.get(devId).unlockKey;
		}
	}

	public static String unlockPush(String devId) {
		synchronized (LOCK) {
			return devs.get(devId).unlockPush;
		}
	}
}
