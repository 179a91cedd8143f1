/*
 * Builds one list row per regular file in four folders chosen by client's cid, newest first. files
 * and rows are kept in the same order, so one list position picks both. fileList, row and
 * confirmDelete are shared with RemoteFileListMgr, which builds its page the same way. The list is
 * rebuilt on each onResume, each time the page becomes visible, and after each delete.
 */
package www.glinkwin.com.glink.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.Utils.BitmapUtils;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;

/**
 * 云盘的第二页：这台设备在手机上的文件（这里拍的照片和录像、报警录像和抓拍、从设备下载的），
 * 新的在前，每次显示这一页时重读。点一下打开：AVI 用 AviFilePlayer，别的视频用 VideoViewIntent，
 * 照片盖在列表上显示（再点一下关上）；长按删除。
 */
public class LocalFileListMgr extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private SSUDPClient client;
	private final List<File> files = new ArrayList<File>();
	private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	private ImageView photoView;

	/**
	 * Only client is kept; its cid chooses the folders that refresh reads.
	 */
	public LocalFileListMgr(SSUDPClient client, SSUDPFtp ftp) {
		this.client = client;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_list, container, false);
		adapter = fileList(view, rows, this, this);
		((TextView) view.findViewById(R.id.textViewEmpty)).setText(R.string.str_file_none);
		photoView = (ImageView) view.findViewById(R.id.imageViewPhoto);
		// Tapping the shown photo hides it and drops its bitmap from the view.
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoView.setVisibility(View.GONE);
				photoView.setImageDrawable(null);
			}
		});
		return view;
	}

	/** The list of a page, shown with its name and size rows; its empty view is textViewEmpty. */
	static SimpleAdapter fileList(View page, List<Map<String, Object>> rows, AdapterView.OnItemClickListener click,
			AdapterView.OnItemLongClickListener longClick) {
		ListView list = (ListView) page.findViewById(R.id.fileListView);
		// Each row map gives its name to the first line and its info to the second. The adapter
		// reads rows as given, so callers change rows and then call notifyDataSetChanged.
		SimpleAdapter adapter = new SimpleAdapter(page.getContext(), rows, android.R.layout.simple_list_item_2,
				new String[] {"name", "info"}, new int[] {android.R.id.text1, android.R.id.text2});
		list.setAdapter(adapter);
		list.setEmptyView(page.findViewById(R.id.textViewEmpty));
		list.setOnItemClickListener(click);
		list.setOnItemLongClickListener(longClick);
		return adapter;
	}

	static Map<String, Object> row(String name, long size) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("name", name);
		// The size is rounded up to whole KB: 0 bytes gives 0KB, 1 to 1024 bytes give 1KB, and
		// 1025 bytes give 2KB.
		row.put("info", (size + 1023) / 1024 + "KB");
		return row;
	}

	/** Asks before a file is deleted; ok runs on yes. */
	static void confirmDelete(Context ctx, String name, DialogInterface.OnClickListener ok) {
		new AlertDialog.Builder(ctx).setTitle(name).setMessage(R.string.str_delete_sure)
				.setPositiveButton(R.string.str_ok, ok).setNegativeButton(R.string.str_cancle, null).show();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This can be called before onCreateView; adapter is still null then, and refresh needs
		// it.
		if (isVisibleToUser && adapter != null) {
			refresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	private void refresh() {
		String cid = client.clientCfg.strcid;
		FilePathManager paths = FilePathManager.getInstance();
		files.clear();
		for (String folder : new String[] {FilePathManager.getCamVideoPath(cid), FilePathManager.getCamPhotoPath(cid),
				paths.getVideoPath(cid), paths.getPhotoPath(cid)}) {
			// listFiles returns null for a folder that does not exist or cannot be read, so that
			// folder adds nothing.
			File[] list = new File(folder).listFiles();
			for (int i = 0; list != null && i < list.length; i++) {
				// Subfolders are skipped.
				if (list[i].isFile()) {
					files.add(list[i]);
				}
			}
		}
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Comparing b before a sorts by modification time, newest first.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		rows.clear();
		// rows are built from the sorted files, so row i shows files.get(i).
		for (File f : files) {
			rows.add(row(f.getName(), f.length()));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = files.get(position);
		String name = file.getName().toLowerCase();
		// Extensions are compared in lower case, so .JPG is shown as a photo too. Anything that is
		// not jpg, jpeg or png goes to a player.
		if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
			photoView.setImageBitmap(BitmapUtils.getDeviceCover(file.getPath()));
			photoView.setVisibility(View.VISIBLE);
			return;
		}
		// Both players get the file's path in the fileName extra.
		Intent intent = new Intent(getActivity(), name.endsWith(".avi") ? AviFilePlayer.class : VideoViewIntent.class);
		intent.putExtra("fileName", file.getPath());
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final File file = files.get(position);
		confirmDelete(getActivity(), file.getName(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				file.delete();
				// refresh rereads the folders, so the list shows what is really left.
				refresh();
			}
		});
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
}
