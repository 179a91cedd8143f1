/*
 * Shows the door phone screen for a door driven through 433 remotes, with one radio button per
 * remote in mClient.tx433. current_select_ctrl holds the index of the checked button, and the door
 * keys drive that remote: send433cmd is called, then SmartDoorCtrl(0x82). Adding and deleting each
 * confirm through a dialog and then change three things in the same order: the device (send433add
 * or send433del), the local tx433 list and the button list. Doing them in that order keeps button
 * i matched to items[i].
 */
package www.glinkwin.com.glink.realvideo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.ui.SegmentedGroup;

/**
 * A TX433 door: the door phone screen (video, status labels, the brand's layout) whose door is
 * driven through one of the device's 433 remotes. The door buttons press the selected remote's
 * key; remotes are added with a name and deleted, the first one only on repeated taps.
 */
public class RealViewSmartDoorTX433 extends RealViewSmartDoor implements RadioGroup.OnCheckedChangeListener {
	private SegmentedGroup group;
	// radioButtonList and mClient.tx433.items share indexes
	private ArrayList<RadioButton> radioButtonList = new ArrayList<RadioButton>();
	/**
	 * Index into both radioButtonList and tx433.items. onCheckedChanged sets it, and a delete
	 * resets it to 0.
	 */
	private int current_select_ctrl = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ViewStub) findViewById(R.id.tx433_remotes)).inflate();
		group = (SegmentedGroup) findViewById(R.id.segmented5);
		// The listener is set before any button exists, so checking the first button below also
		// sets current_select_ctrl through onCheckedChanged.
		group.setOnCheckedChangeListener(this);
		findViewById(R.id.imageButtonAdd).setOnClickListener(this);
		findViewById(R.id.imageButtonDel).setOnClickListener(this);
		// With no tx433 list no buttons are made. The door keys then send nothing, and add and
		// delete do nothing.
		if (null == mClient.tx433) return;
		// Buttons are appended in item order, which gives each button the same index as its
		// remote.
		for (int i = 0; i < mClient.tx433.cnt; i++) {
			addButton(mClient.tx433.items.get(i).name);
		}
		if (radioButtonList.size() > 0) radioButtonList.get(0).setChecked(true);
	}

	@Override
	public void onClick(View v) {
		int key;
		// the keys of a remote: 1 up, 2 stop, 4 down, 8 lock
		switch (v.getId()) {
			case R.id.doorpanel_up:
				key = 1;
				break;
			case R.id.doorpanel_stop:
				key = 2;
				break;
			case R.id.doorpanel_dn:
				key = 4;
				break;
			case R.id.doorpanel_lock:
				key = 8;
				break;
			case R.id.imageButtonAdd:
				addRemote();
				return;
			case R.id.imageButtonDel:
				deleteRemote();
				return;
			default:
				super.onClick(v);
				return;
		}
		// The guard makes a door key with no remotes send nothing.
		if (null != mClient.tx433 && radioButtonList.size() > 0) {
			mClient.send433cmd(mClient.tx433.items.get(current_select_ctrl).id, key);
			SmartDoorCtrl((byte) 0x82);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup g, int checkedId) {
		// A view that is not one of the list's buttons gives -1, which leaves the current
		// selection unchanged.
		int i = radioButtonList.indexOf(g.findViewById(checkedId));
		if (i >= 0) current_select_ctrl = i;
	}

	private void addButton(String name) {
		RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button_item, null);
		radioButton.setText(name);
		radioButtonList.add(radioButton);
		group.addView(radioButton);
		group.updateBackground();
	}

	private void addRemote() {
		// at most 8 remotes, as on IOTZTTX433
		if (null == mClient.tx433 || mClient.tx433.cnt >= 8) return;
		final EditText et = new EditText(this);
		et.setSingleLine();
		new AlertDialog.Builder(this).setTitle(getString(R.string.str_input_name))
				.setIcon(android.R.drawable.ic_input_add)
				.setView(et)
				.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = et.getText().toString();
						if (name.equals("")) {
							Toast.makeText(getApplicationContext(), getString(R.string.str_devicename_null), Toast.LENGTH_LONG).show();
							return;
						}
						// Names are cut to 32 characters, so a 40-character name keeps its first
						// 32.
						if (name.length() > 32) name = name.substring(0, 32);
						// The id is random in 0 to 0xFFFFFE, since nextInt's bound is exclusive.
						// The new entry is then read back as the last one, at cnt - 1, to send its
						// id to the device.
						mClient.tx433.addItem(new Random().nextInt(0xFFFFFF), name);
						mClient.send433add(mClient.tx433.items.get(mClient.tx433.cnt - 1).id, name);
						addButton(name);
						// The first remote ever added is checked so that door keys have a target.
						if (radioButtonList.size() == 1) radioButtonList.get(0).setChecked(true);
					}
				})
				.setNegativeButton(getString(R.string.str_cancle), null)
				.show();
	}

	private void deleteRemote() {
		if (null == mClient.tx433 || radioButtonList.size() < 1) return;
		if (!CheckTX433Delete.isDelete(current_select_ctrl)) return;
		// The index is copied when the dialog opens, so the dialog acts on the remote whose name
		// it shows.
		final int select = current_select_ctrl;
		new AlertDialog.Builder(this).setTitle(getString(R.string.str_set_remove_device_sure))
				.setMessage(mClient.tx433.items.get(select).name)
				.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// the id is read before delItem drops the entry
						mClient.send433del(mClient.tx433.items.get(select).id);
						mClient.tx433.delItem(select);
						// The button at the same index as the dropped item is removed, which keeps
						// the two lists aligned.
						group.removeView(radioButtonList.remove(select));
						group.updateBackground();
						// After a delete the selection returns to the first remaining remote, if
						// any.
						current_select_ctrl = 0;
						if (radioButtonList.size() > 0) radioButtonList.get(0).setChecked(true);
					}
				})
				.setNegativeButton(getString(R.string.str_cancle), null)
				.show();
	}
}
