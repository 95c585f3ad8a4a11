package com.wh2007.conf.manager;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;

import com.wh2007.base.executor.TaskRunner;
import com.wh2007.media.codec.MediaEventListener;
import com.wh2007.open.util.ByteWriter;
import com.wh2007.open.util.DeviceIds;
import com.wh2007.open.util.ThreadUtil;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Module 1 of the engine (ConfSession2.postMessage): the audio of the room. A user's audio is open
 * while the server has it open (336/337 give 45240, 339/340 give 45241; flag 64 of the user).
 * While the own audio is open the microphone is read (16-bit mono PCM, 8 kHz, 20 ms blocks) and,
 * with the microphone on (state 4 nonzero), every block goes out on the audio link (3, 0) as
 * 5000 {i32 roomId, i64 audioId, i32 sequence, i32 size, bytes[size]}. The server forwards the
 * blocks to the others in the room, who play them while their output is on (state 3 nonzero). The
 * level of each block (0..32767) goes to the user's seat (the volume of its camera stream's
 * FrameBuffer) and to the MediaEventListener. Whether the own audio reaches the room (open, with the
 * microphone on) is the own status flag 128, told to the room by the relay 342 (sub 345) whenever
 * the audio opens or closes or the microphone is switched: every client's attendee list and
 * details show it.
 */
class ConfAudio implements Runnable {
    static final short AUDIO_FRAME = 5000;
    private static final int RATE = 8000;
    private static final int BLOCK = RATE / 50 * 2;

    private final ConfSession2 engine;
    private final ConfVideo video;
    /** Users whose audio is open in the room. */
    private final Set<Long> openUsers = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
    /** Own device states by index: 3 audio output, 4 microphone; 1 on, 0 off. */
    private final int[] states = {0, 0, 0, 1, 1};
    private volatile MediaEventListener listener;
    private volatile long selfId = 0;
    private volatile boolean capturing = false;
    /** A capture loop is running (guarded by this). */
    private boolean looping = false;
    private volatile boolean paused = false;
    private volatile int echoLevel = 0;
    private AudioTrack track;

    ConfAudio(ConfSession2 engine, ConfVideo video) {
        this.engine = engine;
        this.video = video;
    }

    void setListener(MediaEventListener listener) {
        this.listener = listener;
    }

    void release() {
        capturing = false;
        openUsers.clear();
        stopPlayback();
    }

    /** Module messages. */
    int onMessage(int msgId, byte[] buf, int len) {
        ByteWriter in = new ByteWriter(buf, len, true);
        if (msgId >= 5000 && msgId <= 5999) {
            return receiveBlock(in);
        }
        switch (msgId) {
            case 45000: { // a link entered the room {i64 userId, i16 connType, ...}
                long userId = in.readLong();
                if (in.readShort() == 0) {
                    selfId = userId;
                    engine.openLink((char) 3);
                }
                break;
            }
            case 45003: { // a user left {i64 userId, ...}
                long userId = in.readLong();
                if (userId == selfId) {
                    release();
                } else {
                    openUsers.remove(userId);
                }
                break;
            }
            case 45240: { // audio opened {i64 operator, i64 audioId}
                long operator = in.readLong();
                long userId = DeviceIds.toUserId(in.readLong());
                noticeOperator(operator, userId, 1);
                openUsers.add(userId);
                if (userId == selfId && !capturing) {
                    capturing = true;
                    startLoop();
                    announce();
                }
                break;
            }
            case 45241: { // audio closed {i64 operator, i64 audioId}
                long operator = in.readLong();
                long userId = DeviceIds.toUserId(in.readLong());
                noticeOperator(operator, userId, 0);
                openUsers.remove(userId);
                if (userId == selfId) {
                    capturing = false;
                    announce();
                }
                showLevel(userId, 0);
                break;
            }
            default:
                break;
        }
        return 0;
    }

    /** Starts the capture loop unless one is still running (it then goes on). */
    private synchronized void startLoop() {
        if (!looping) {
            looping = true;
            TaskRunner.execute(this);
        }
    }

    /** Whether the capture loop goes on; when not, the loop counts as ended. */
    private synchronized boolean keepCapturing() {
        if (!capturing) {
            looping = false;
        }
        return capturing;
    }

    /** The own audio opened (1) or closed (0) by somebody else: the host's notice (type 3, the microphone). */
    private void noticeOperator(long operator, long userId, int value) {
        if (userId == selfId && operator != selfId) {
            engine.getManager().notifyVideoResized(operator, userId, 3, value);
        }
    }

    private int receiveBlock(ByteWriter in) {
        in.readInt();
        long userId = DeviceIds.toUserId(in.readLong());
        in.readInt();
        int size = in.readInt();
        if (!openUsers.contains(userId) || size <= 0 || size > in.remaining()) {
            return -5513;
        }
        showLevel(userId, level(in.getBuffer(), in.getPosition(), size));
        AudioTrack out = playback();
        if (out != null && states[3] != 0 && !paused) {
            out.write(in.getBuffer(), in.getPosition(), size);
        }
        return 0;
    }

    private synchronized AudioTrack playback() {
        if (track == null) {
            int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, BLOCK * 10), AudioTrack.MODE_STREAM);
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                track = null;
                return null;
            }
            track.play();
        }
        return track;
    }

    private synchronized void stopPlayback() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }

    /** Peak of 16-bit little-endian samples. */
    private static int level(byte[] pcm, int offset, int size) {
        int peak = 0;
        for (int i = offset; i + 1 < offset + size; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8)));
        }
        return Math.min(peak, 32767);
    }

    private void showLevel(long userId, int level) {
        video.codec.setRenderMode(DeviceIds.makeDeviceId(userId, (byte) 1, (byte) 0), level);
        MediaEventListener current = listener;
        if (current != null) {
            current.onVolumeChanged(userId, level);
        }
    }

    /** The capture loop of the own audio, paced at one block every 20 ms. */
    @Override
    public void run() {
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, BLOCK * 4));
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            synchronized (this) {
                capturing = false;
                looping = false;
            }
            announce();
            return;
        }
        AcousticEchoCanceler canceler = echoLevel > 0 && AcousticEchoCanceler.isAvailable()
                ? AcousticEchoCanceler.create(record.getAudioSessionId()) : null;
        if (canceler != null) {
            canceler.setEnabled(true);
        }
        byte[] buf = new byte[BLOCK + 32];
        byte[] pcm = new byte[BLOCK];
        int sequence = 0;
        long due = System.currentTimeMillis();
        record.startRecording();
        while (keepCapturing()) {
            if (paused) {
                ThreadUtil.sleep(20);
                due = System.currentTimeMillis();
                continue;
            }
            int read = record.read(pcm, 0, BLOCK);
            if (read <= 0) {
                ThreadUtil.sleep(20);
                continue;
            }
            boolean micOn = states[4] != 0;
            showLevel(selfId, micOn ? level(pcm, 0, read) : 0);
            if (micOn) {
                ByteWriter out = new ByteWriter(buf, buf.length, false);
                out.writeInt((int) engine.getRoomId());
                out.writeLong(DeviceIds.makeDeviceId(selfId, (byte) 3, (byte) 0));
                out.writeInt(sequence++);
                out.writeInt(read);
                out.writeBytes(pcm, read);
                engine.sendPacket((char) 3, (short) 0, AUDIO_FRAME, buf, out.getPosition(), true);
            }
            due += read * 1000L / (RATE * 2);
            long wait = due - System.currentTimeMillis();
            if (wait > 0) {
                ThreadUtil.sleep(wait);
            }
        }
        record.stop();
        record.release();
        if (canceler != null) {
            canceler.release();
        }
        showLevel(selfId, 0);
    }

    // ---- ConfigApi ----

    int getState(int index) {
        return index >= 3 && index < states.length ? states[index] : 0;
    }

    int setState(int index, int value) {
        if (index < 3 || index >= states.length) {
            return -5489;
        }
        states[index] = value == 0 ? 0 : 1;
        if (index == 4) {
            announce();
        }
        return 0;
    }

    /** Flag 128 of the own user: set while the own audio is open and the microphone on. */
    private void announce() {
        engine.sendStatus(128, capturing && states[4] != 0 ? 1 : 0);
    }

    int setEchoLevel(int level) {
        echoLevel = level;
        return 0;
    }

    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
    }

    /** After a change of the audio route or the app's return: a fresh playback, capture goes on. */
    void restart() {
        paused = false;
        stopPlayback();
    }
}
