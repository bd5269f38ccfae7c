/*
 * Declares static native entry points implemented in the library loaded below; Aout uses them to
 * fetch audio frames and to receive P2P audio for a session.
 */
package com.ralrilor.application;

public class JNI {

   static {
      // Runs once on first use of the class, so the library is loaded before any native method is
      // called; a missing library fails class initialisation.
      System.loadLibrary("native");
   }
   public static native int connectService();
   public static native String recvBuff();
   public static native int closeSocket();
   public static native int initService();
   public static native int getffmpegv();
   public static native int DecodeInit();
   public static native int DecodeRelease();
   public static native int getFrame(Object buffer);
   /**
    * Aout passes its direct ByteBuffer here and treats a zero return as a filled frame.
    */
   public static native int getAudioFrame(Object objAudio);
   
	public static native int P2PDeinit();
   public static native int P2Pinit(String initString);
   public static native int P2Pconnect(String p2pid);
   public static native int P2PDisconnect(int id);
   public static native String getString(char cmd, String xml, int length);
   public static native String cmdFromP2P(int sessionID,int cmd,int type,String data,int length);
   public static native int recvVencFromP2P(int sessionID,int cmd);
   public static native int P2PCheck(int loginTimeout);
   public static native String heartBeat(char cmd, String xml, int length);
   public static native int heartBeatLOGI();
   public static native int sendfile(String filePath);
   public static native String listFile(String filedir);
   public static native int record(String filename, int width, int height);
   public static native int stopRecord();
   public static native int peizhi(char cmd, byte[] ssid, int length);
   public static native int peizhi0(char cmd, String password, int length);
   public static native int PTZ(int sessionID, int cameraid, int cmd, String data, int length);
   /**
    * Aout calls this with command 1 and the frame length in samples on its own thread, which ends
    * when the call returns.
    */
   public static native int recvAudioFromP2P(int sessionID,int cmd,int length);
   public static native int encodeAudioG711(int sessionID,int cmd,byte data[],int length);
}
