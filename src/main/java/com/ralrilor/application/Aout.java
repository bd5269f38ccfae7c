/*
 * Plays 16-bit mono PCM pulled from native code through a streaming AudioTrack. init sizes and
 * creates the track and starts a receive thread that hands the session and frame length to native
 * code. playBuffer starts a play thread that polls native frames into a shared direct buffer and
 * writes them to the track. stop ends playback only, while release also waits for the receive
 * thread and frees the track.
 */
package com.ralrilor.application;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

public class Aout {
	
	// library debug
	private static final String TAG = "LibVLC/aout";
	
	private  audioPlayThread thread = null;
	private  audioRecvThread recvThread = null;
	private  ByteBuffer audioBuf = ByteBuffer.allocateDirect(4096);
	private  int size;
	private  int sessionId;
	
	private  AudioTrack mAudioTrack;
	
	public void init(int sampleRate,int session) {
		int m_out_buf_size = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		System.out.println("Aout --> minBufferSize = "+m_out_buf_size);
		// A second init replaces the track: playback stops first, as in release.
		stop();
		if (mAudioTrack != null) mAudioTrack.release();
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
									m_out_buf_size, AudioTrack.MODE_STREAM);
		// Half the byte count because each 16-bit sample takes two bytes: a 1280-byte minimum
		// gives 640 samples, and each write then sends 1280 bytes.
		size = m_out_buf_size/2;
		
		sessionId = session;
		
		// Started only when none exists, so a later init keeps the receiver already running.
		if(recvThread == null){  //采集子线程
			recvThread = new audioRecvThread();
			recvThread.start();
		}
	
	}
	
	public void release() {
		if (thread != null) {
			thread.isRunning = false;
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
		
		if (recvThread != null) {
			try {
				recvThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			recvThread = null;
		}

		// Freed last, after the play thread has joined and stopped the track, so no write reaches
		// a released track.
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
	
	public void stop() {
		if (thread != null) {
			thread.isRunning = false;
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
		}
	}
	
	public void playBuffer() {
		if(thread == null){  //启动音频播放线程
			thread = new audioPlayThread();
			thread.isRunning = true;
			thread.start();
		}
	}
	
	class audioPlayThread extends Thread{
			volatile boolean isRunning;
			int frameResult;
			public void run(){
				if(mAudioTrack != null){
					mAudioTrack.play();	
					while(isRunning){
						frameResult = JNI.getAudioFrame(audioBuf);
						// Zero means a frame is ready in audioBuf; any other result polls again
						// after 5 ms.
						if (frameResult == 0){
							// A direct buffer need not have a backing array: copy the frame out.
							byte[] frame = new byte[size*2];
							audioBuf.duplicate().get(frame);
							mAudioTrack.write(frame, 0, size*2);
						} else {
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					mAudioTrack.stop();
				}
				
			}
			
	}
	
	class audioRecvThread extends Thread{
		public void run(){
			JNI.recvAudioFromP2P(sessionId, 1,size);
		}
	}
}
