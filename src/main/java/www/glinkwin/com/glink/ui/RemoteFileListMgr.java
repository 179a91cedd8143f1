/*
 * Lists the device's folders in FOLDERS one at a time through ftp, each request started from the
 * previous one's callback. It then fills rows in the same order as files. A tap downloads the file
 * and writes the progress into its row. A long press deletes the file on the device and lists
 * everything again once the device confirms. Callbacks that arrive after the fragment is detached
 * do nothing.
 */
package www.glinkwin.com.glink.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;

/**
 * 云盘的第一页：设备上的录像和照片（它的 camvideo、camphoto 文件夹），经设备连接列出。
 * 点一下下载到这台设备在手机上的文件夹（录像到 video，照片到 photo）；长按在设备上删除。
 */
public class RemoteFileListMgr extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	/** The device's folders listed, in order; the first holds its recordings. */
	public static final String[] FOLDERS = {"/mnt/sdmmc/usr/camvideo/", "/mnt/sdmmc/usr/camphoto/"};
	private SSUDPClient client;
	private SSUDPFtp ftp;
	private final List<SSUDPFtp.RemoteFile> files = new ArrayList<SSUDPFtp.RemoteFile>();
	private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	private TextView emptyText;

	public RemoteFileListMgr(SSUDPClient client, SSUDPFtp ftp) {
		this.client = client;
		this.ftp = ftp;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_list, container, false);
		adapter = LocalFileListMgr.fileList(view, rows, this, this);
		emptyText = (TextView) view.findViewById(R.id.textViewEmpty);
		// The folders are listed once, when the view is created.
		refresh();
		return view;
	}

	private void refresh() {
		files.clear();
		// The empty view says loading while the requests run, until show replaces the text.
		emptyText.setText(R.string.str_file_loading);
		list(0);
	}

	/** Lists the folders one after another, then shows them. */
	private void list(final int folder) {
		// Past the last folder every list has arrived; the none text shows only if files is still
		// empty.
		if (folder == FOLDERS.length) {
			show(R.string.str_file_none);
			return;
		}
		int ret = ftp.listFiles(FOLDERS[folder], new SSUDPFtp.OnListListener() {
			@Override
			public void OnList(int code, List<SSUDPFtp.RemoteFile> list) {
				if (!isAdded()) {
					return;
				}
				// Files are kept even when code reports an error, so a partial list is shown with
				// the error text.
				files.addAll(list);
				// Code 1 ends this folder and starts the next: folder 0, then folder 1, then show.
				if (code == 1) {
					list(folder + 1);
				} else {
					show(R.string.str_file_list_err);
				}
			}
		});
		// A nonzero return ends the listing here with the error text.
		if (ret != 0) {
			show(R.string.str_file_list_err);
		}
	}

	private void show(int emptyTextId) {
		rows.clear();
		for (SSUDPFtp.RemoteFile f : files) {
			rows.add(LocalFileListMgr.row(f.name, f.size));
		}
		adapter.notifyDataSetChanged();
		emptyText.setText(emptyTextId);
	}

	private void toast(int id) {
		Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final SSUDPFtp.RemoteFile file = files.get(position);
		// The row map is held so that progress keeps going to this row's second line.
		final Map<String, Object> row = rows.get(position);
		String cid = client.clientCfg.strcid;
		FilePathManager paths = FilePathManager.getInstance();
		// Files under the recordings folder go to the phone's video folder, and all others go to
		// the photo folder.
		String folder = file.path.startsWith(FOLDERS[0]) ? paths.getVideoPath(cid) : paths.getPhotoPath(cid);
		// 名字来自设备：只取最后一段，文件只会写进这个文件夹
		String local = new File(folder, new File(file.name).getName()).getPath();
		int ret = ftp.downLoadFile(local, file.path, 0, new SSUDPFtp.OnProgressChangeListener() {
			@Override
			public void OnProgressChange(int code, int progress) {
				if (!isAdded()) {
					return;
				}
				// Code 0 reports progress in the row itself. Any other code ends the download,
				// puts the size text back and shows the result in a toast, with 1 meaning success.
				if (code == 0) {
					row.put("info", getString(R.string.str_download_progress, progress));
				} else {
					row.put("info", LocalFileListMgr.row(file.name, file.size).get("info"));
					toast(code == 1 ? R.string.str_download_ok : R.string.str_download_err);
				}
				adapter.notifyDataSetChanged();
			}
		});
		if (ret != 0) {
			toast(R.string.str_download_err);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final SSUDPFtp.RemoteFile file = files.get(position);
		LocalFileListMgr.confirmDelete(getActivity(), file.name, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int ret = ftp.deleteFile(file.path, new SSUDPFtp.OnProgressChangeListener() {
					@Override
					public void OnProgressChange(int code, int progress) {
						// Code 1 means the file was deleted, so the folders are listed again;
						// other codes show the delete error in a toast.
						if (isAdded() && code == 1) {
							refresh();
						} else if (isAdded()) {
							toast(R.string.str_delete_err);
						}
					}
				});
				if (ret != 0) {
					toast(R.string.str_delete_err);
				}
			}
		});
		return true;
	}
}

