package standin;

/**
 * Stand-in for the entry points of the vendor's native library "native" (the SDK behind
 * com.ralrilor.application.JNI), which cannot be had here. stubs/native/native.c forwards each
 * native method the app calls to the static method of the same name and signature here; the
 * cloud's part goes to Cloud, the door device's part to Door.
 */
public class NativeLib {

	public static String getString(char cmd, String xml, int len) {
		return Cloud.getString(cmd, xml, len);
	}

	public static String listFile(String prefix) {
		return Cloud.listFile(prefix);
	}

	public static int initService() {
		return Cloud.initService();
	}

	public static int connectService() {
		return Cloud.connectService();
	}

	public static String recvBuff() {
		return Cloud.recvBuff();
	}

	public static int closeSocket() {
		return Cloud.closeSocket();
	}

	public static String heartBeat(char cmd, String xml, int len) {
		return Cloud.heartBeat(cmd, xml, len);
	}

	public static int P2Pinit(String init) {
		return Door.P2Pinit(init);
	}

	public static int P2Pconnect(String did) {
		return Door.P2Pconnect(did);
	}

	public static int P2PDisconnect(int id) {
		return Door.P2PDisconnect(id);
	}

	public static String cmdFromP2P(int id, int cmd, int type, String data, int len) {
		return Door.cmdFromP2P(id, cmd, type, data, len);
	}

	public static int recvVencFromP2P(int id, int cmd) {
		return Door.recvVencFromP2P(id, cmd);
	}

	public static int getFrame(Object buf) {
		return Door.getFrame(buf);
	}

	public static int DecodeInit() {
		return Door.DecodeInit();
	}

	public static int DecodeRelease() {
		return Door.DecodeRelease();
	}

	public static int getAudioFrame(Object buf) {
		return Door.getAudioFrame(buf);
	}

	public static int recvAudioFromP2P(int id, int cmd, int n) {
		return Door.recvAudioFromP2P(id, cmd, n);
	}

	public static int encodeAudioG711(int id, int cmd, byte[] data, int len) {
		return Door.encodeAudioG711(id, cmd, data, len);
	}

	public static int PTZ(int id, int camera, int cmd, String s, int len) {
		return Door.PTZ(id, camera, cmd, s, len);
	}

	public static int record(String path, int w, int h) {
		return Door.record(path, w, h);
	}

	public static int stopRecord() {
		return Door.stopRecord();
	}

	public static int peizhi(char cmd, byte[] ssid, int len) {
		return Door.peizhi(cmd, ssid, len);
	}

	public static int peizhi0(char cmd, String pwd, int len) {
		return Door.peizhi0(cmd, pwd, len);
	}
}
