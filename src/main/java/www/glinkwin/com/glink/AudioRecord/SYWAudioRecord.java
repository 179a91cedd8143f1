/*
 * Captures mono 16-bit microphone audio and passes it in 240-sample frames to an SSUDPVoip encoder
 * on a worker thread. The constructor opens the recorder and, where the platform offers them,
 * attaches echo cancellation, noise suppression and gain control to its session. startVoip()
 * starts the thread in a paused state. pause(false) lets frames through, and destroy() makes the
 * thread leave its loop and release the recorder. The volatile flags carry these requests from the
 * caller to that thread.
 */
package www.glinkwin.com.glink.AudioRecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;
import android.util.Log;

import com.tutk.webrtc.AEC;

import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;


public class SYWAudioRecord {
    private AudioRecord mAudioRecord;
    private volatile boolean isExit;
    private int mMinBufferSize;
    private int mSampleRate;
    private AudioPlay mPlay;
    private volatile boolean isRecording;
    private boolean isEchoEnable=false;
    /**
     * Frames left to encode with a negative echo grade. It is reset to 15 whenever the encoder
     * returns 1.
     */
    private int volticks = 0;
    private int volup = volticks;
    public static AEC mAec = null;
    public SYWAudioRecord(int sampleRate) {
        mSampleRate = sampleRate;
        isRecording = false;
        // A failed open leaves mAudioRecord null, which startVoip() checks.
        if (!open(mSampleRate)) {

        }

    }

    public  AudioRecord getRecorder() {
        return mAudioRecord;
    }

    private boolean open(int sampleRate) {

        boolean ret = true;
        mMinBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // getMinBufferSize() reports an unsupported rate or format with a negative error code.
        if (mMinBufferSize < 0) {
            ret = false;
        } else {

            // The computed minimum is replaced by 960, and the recorder gets 960*4 = 3840 bytes,
            // room for 1920 16-bit samples.
            mMinBufferSize = 320 * 3;
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    mMinBufferSize*4);



            if (null == mAudioRecord) {
                ret = false;
            } else {

                // The effect fields are static and shared by all instances, so one left from an
                // earlier recorder is released before a new one is bound to this session. create()
                // may return null, hence the checks.
                if (AcousticEchoCanceler.isAvailable()) {
                    if(canceler!= null)
                        canceler.release();
                    canceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
                    if (canceler != null) {
                        canceler.setEnabled(true);
                    }
                }
                if (NoiseSuppressor.isAvailable()) {
                    if(noiseSuppressor!= null)
                        noiseSuppressor.release();

                    noiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
                    if (noiseSuppressor != null) {
                        noiseSuppressor.setEnabled(true);
                    }
                }
                if (AutomaticGainControl.isAvailable()) {
                    if(automaticGainControl!= null)
                        automaticGainControl.release();

                    automaticGainControl = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());
                    if (automaticGainControl != null) {
                        automaticGainControl.setEnabled(true);
                    }
                }
            }
        }


        return ret;
    }
    private static AcousticEchoCanceler canceler = null;
    private static NoiseSuppressor noiseSuppressor = null;
    private static AutomaticGainControl automaticGainControl = null;

    /**
     * true pauses and false resumes; the argument is returned unchanged.
     */
    public boolean pause(boolean on) {

        if (on) {
            isRecording = false;
        } else {
            isRecording = true;
        }

        return on;
    }

    /**
     * Only raises the flag. The worker sees it on its next loop pass and releases the recorder
     * itself in close().
     */
    public boolean destroy() {

        isExit = true;



        return true;

    }
    public void startVoip(final SSUDPVoip voip) {

        // no recorder when open() failed, so nothing to capture with
        if (mAudioRecord == null) {
            return;
        }
        isExit = false;
        // Frames are dropped until pause(false) is called.
        isRecording = false;
        new Thread() {

            @Override
            public void run() {

                synchronized (this) {


                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                    // offset counts samples already in the current frame, since one read may
                    // return fewer than asked.
                    int offset =0,sampleNums = 240;

                    short[] nfarArrayShort = new short[sampleNums];

                    try {
                        mAudioRecord.startRecording();
                    } catch (IllegalStateException e) {
                        // The recorder is released here, and the method returns before close()
                        // runs.
                        isExit = true;
                        Log.i("IllegalStateException","ddd");
                        mAudioRecord.release();
                        mAudioRecord = null;
                        return;
                    }

                    while (!isExit) {


                        // keep draining the recorder while paused
                        if (!isRecording) {
                            mAudioRecord.read(nfarArrayShort, 0, sampleNums);
                            continue;
                        }
                        // Asks only for the space left. For example, a read of 100 makes offset
                        // 100, and the next read asks for 140.
                        int size = mAudioRecord.read(nfarArrayShort, offset, sampleNums - offset);
                        // an error code ends capture and releases the recorder
                        if (size < 0) {
                            break;
                        }
                        offset += size;
                        if (offset == sampleNums ) {
                            offset = 0;
                            // With no voip, full frames are simply discarded.
                            if(voip!= null) {
                                int result;
                                // negative grade while volticks counts down after the encoder reported 1
                                if (volticks > 0) {
                                    volticks = volticks-1;
                                    // With audioPlayVol at 50 and volticks at 3, this sends -80050
                                    // and leaves volticks at 2.
                                    int echoGrade = -(80000 + AudioPlay.audioPlayVol);
                                    result = voip.AecEncoder(nfarArrayShort, sampleNums, echoGrade);
                                    if (result == 1) {
                                        volticks = 15;
                                    }
                                } else {
                                    int echoGrade = (80000 + AudioPlay.audioPlayVol);
                                    result = voip.AecEncoder(nfarArrayShort, sampleNums, echoGrade);
                                    if (result == 1) {
                                        volticks = 15;
                                    }
                                }
                                // A result of -1 from the encoder stops capture.
                                if (result == -1) {
                                    break;
                                }

                            }
                        }

                    }
                }

                // Runs whenever the loop ends, whether through destroy(), a read error or an encoder
                // result of -1.
                close();

            }
        }.start();



    }

    /**
     * Nulling the field makes a second call do nothing.
     */
    private void close() {

        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }

    }

}
