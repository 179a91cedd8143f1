package www.glinkwin.com.glink.ssudp;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import www.glinkwin.com.glink.common.JCType;

/**
 * The device's files over its link, one request at a time (a call while one runs returns -1).
 * Download: TAGID_FTP_DOWNLOAD (int offset, remote path); the device answers
 * TAGID_FTP_DOWNLOAD_RESULT FTP_RESULT_FILEINFO (int size), the file from offset in
 * TAGID_FTP_DOWNLOAD_DATA packets, then RESULT FTP_RESULT_COMPLETE, or RESULT with an
 * FTP_RESULT_ERR_* code. List: TAGID_FTP_LS (folder); one TAGID_FTP_LS_ACK (int size, name) a
 * file, then _ACK_COMPLETE, or _ACK_NOPATH / _ACK_PATH_ERR. Delete: TAGID_FTP_FILEOP (FILEOP_DELETE,
 * path); _ACK_OK or _ACK_ERR. Listeners run on the main thread: OnProgressChange(0, percent) while
 * a file comes, then (1, 100) when done or (-1, the FTP result code) on an error.
 */
public class SSUDPFtp {
	public interface OnProgressChangeListener {
		void OnProgressChange(int code, int progress);
	}

	public interface OnListListener {
		/** code 1 listed, -1 error. */
		void OnList(int code, List<RemoteFile> files);
	}

	public static class RemoteFile {
		public String path;
		public String name;
		public int size;
	}

	public static final byte FILEOP_DELETE = 1;
	/** Milliseconds without an answer after which a request fails. */
	public static final int TIMEOUT = 5000;

	private SSUDPClient client;
	private boolean busy;
	private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
	private final Handler main = new Handler(Looper.getMainLooper());

	private final SSUDPClientGroup.OnStreamRecvedListener onReply = new SSUDPClientGroup.OnStreamRecvedListener() {
		@Override
		public void OnStreamRecved(SSUDPClient c) {
			int tag = c.stream.type;
			if (c != client || c.stream.length < 0 || !(tag >= SSUDPConst.TAGID_FTP_LS
					&& tag <= SSUDPConst.TAGID_FTP_DOWNLOAD_CANCEL || tag == SSUDPConst.TAGID_FTP_FILEOP_ACK_ERR)) {
				return;
			}
			byte[] p = new byte[1 + c.stream.length];
			p[0] = (byte) tag;
			System.arraycopy(c.stream.buffer, 4, p, 1, c.stream.length);
			replies.add(p);
		}
	};

	public SSUDPFtp(SSUDPClient client) {
		this.client = client;
	}

	/**
	 * Writes the remote file from offset into localPath; 0 when started. A failed download from
	 * offset 0 leaves no local file.
	 */
	public int downLoadFile(final String localPath, String remotePath, final int offset, final OnProgressChangeListener l) {
		byte[] path = remotePath.getBytes();
		byte[] req = new byte[4 + path.length];
		JCType.int2byte(offset, req, 0);
		System.arraycopy(path, 0, req, 4, path.length);
		return start(SSUDPConst.TAGID_FTP_DOWNLOAD, req, new Runnable() {
			@Override
			public void run() {
				RandomAccessFile file = null;
				int result;
				try {
					file = new RandomAccessFile(localPath, "rw");
					file.setLength(offset);
					file.seek(offset);
					result = receive(file, offset, l);
					file.close();
				} catch (IOException e) {
					result = file == null ? SSUDPConst.FTP_RESULT_ERR_CREATE_FILE : SSUDPConst.FTP_RESULT_ERR_WRITE_FILE;
					try {
						if (file != null) {
							file.close();
						}
					} catch (IOException e2) {
					}
				}
				boolean done = result == SSUDPConst.FTP_RESULT_COMPLETE;
				if (!done) {
					client.sendPacket(SSUDPConst.TAGID_FTP_DOWNLOAD_CANCEL, new byte[0], 0);
					if (offset == 0) {
						new File(localPath).delete();
					}
				}
				end();
				report(l, done ? 1 : -1, done ? 100 : result);
			}
		});
	}

	/** Writes the file's data as it comes; the device's final result, FTP_RESULT_ERR_UNKNOW on a timeout. */
	private int receive(RandomAccessFile file, long got, OnProgressChangeListener l) throws IOException {
		long size = 0;
		int percent = -1;
		for (byte[] p; (p = next()) != null; ) {
			if (p[0] == SSUDPConst.TAGID_FTP_DOWNLOAD_DATA) {
				file.write(p, 1, p.length - 1);
				got += p.length - 1;
				if (size > 0 && got * 100 / size != percent) {
					percent = (int) (got * 100 / size);
					report(l, 0, percent);
				}
			} else if (p[0] == SSUDPConst.TAGID_FTP_DOWNLOAD_RESULT && p[1] == SSUDPConst.FTP_RESULT_FILEINFO) {
				size = JCType.byte2int(p, 2);
			} else if (p[0] == SSUDPConst.TAGID_FTP_DOWNLOAD_RESULT) {
				return p[1];
			}
		}
		return SSUDPConst.FTP_RESULT_ERR_UNKNOW;
	}

	/** Lists the files of a remote folder; 0 when started. */
	public int listFiles(final String remoteDir, final OnListListener l) {
		byte[] path = remoteDir.getBytes();
		return start(SSUDPConst.TAGID_FTP_LS, path, new Runnable() {
			@Override
			public void run() {
				final List<RemoteFile> files = new ArrayList<RemoteFile>();
				int code = -1;
				for (byte[] p; (p = next()) != null; ) {
					if (p[0] == SSUDPConst.TAGID_FTP_LS_ACK) {
						RemoteFile f = new RemoteFile();
						f.size = JCType.byte2int(p, 1);
						f.name = new String(p, 5, p.length - 5);
						f.path = remoteDir.endsWith("/") ? remoteDir + f.name : remoteDir + "/" + f.name;
						files.add(f);
					} else {
						code = p[0] == SSUDPConst.TAGID_FTP_LS_ACK_COMPLETE ? 1 : -1;
						break;
					}
				}
				end();
				final int result = code;
				main.post(new Runnable() {
					@Override
					public void run() {
						l.OnList(result, files);
					}
				});
			}
		});
	}

	/** Deletes a remote file; 0 when started, then OnProgressChange 1 or -1. */
	public int deleteFile(String remotePath, final OnProgressChangeListener l) {
		byte[] path = remotePath.getBytes();
		byte[] req = new byte[1 + path.length];
		req[0] = FILEOP_DELETE;
		System.arraycopy(path, 0, req, 1, path.length);
		return start(SSUDPConst.TAGID_FTP_FILEOP, req, new Runnable() {
			@Override
			public void run() {
				byte[] p = next();
				end();
				report(l, p != null && p[0] == SSUDPConst.TAGID_FTP_FILEOP_ACK_OK ? 1 : -1, 0);
			}
		});
	}

	/** Sends a request and runs work on its own thread to take the answer; -1 if busy or offline. */
	private int start(byte tag, byte[] req, Runnable work) {
		synchronized (this) {
			if (busy) {
				return -1;
			}
			busy = true;
		}
		replies.clear();
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(onReply);
		if (client.sendPacket(tag, req, req.length) < 0) {
			end();
			return -1;
		}
		new Thread(work).start();
		return 0;
	}

	private void end() {
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(onReply);
		synchronized (this) {
			busy = false;
		}
	}

	/** The next answer, null after TIMEOUT without one. */
	private byte[] next() {
		try {
			return replies.poll(TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	private void report(final OnProgressChangeListener l, final int code, final int progress) {
		main.post(new Runnable() {
			@Override
			public void run() {
				l.OnProgressChange(code, progress);
			}
		});
	}
}
