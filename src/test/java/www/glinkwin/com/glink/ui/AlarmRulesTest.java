/*
 * Puts two alarm rules on a camera in World, logs in as its owner and waits until the main grid
 * shows it 在线, then opens its settings. On the alarm tab the rule list is checked against the
 * rules. One rule is deleted and the other edited, and each change is read back from both the list
 * and the device. Last, the basic tab button must return the pager to page 0.
 */
package www.glinkwin.com.glink.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DeviceRules;
import standin.TestRun;
import standin.World;
import www.doorway.com.omker.R;
import www.glinkwin.com.glink.AlarmConfig.AlarmRule;
import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static www.glinkwin.com.glink.ui.DeviceListTest.cell;

/** The device settings' alarm tab opens the alarm page, which lists the device's alarm rules; delete and edit change them on the device. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

	@Before
	public void setUp() {
		TestRun.reset();
	}

	@Test
	public void alarmPageShowsDeletesAndEditsTheDevicesRules() throws Exception {
		DeviceRules rules = World.get().device("CAM0000000000001").rules;
		int on = AlarmRule.RULE_ENABLE | AlarmRule.RULE_PUSH_ENABLE | AlarmRule.RULE_SOUND_ENABLE;
		// Start is 8*3600 seconds and end 18*3600+30*60, shown as end time 18:30; the first
		// argument is the mask the later edit changes.
		rules.add(0x1F, AlarmRule.ALARM_MODE_IVS_MOVE, 8 * 3600, 18 * 3600 + 30 * 60, on, 3, "门铃");
		rules.add(0x60, AlarmRule.ALARM_MODE_IVS, 0, 24 * 3600 - 60, on, 1, "a");
		TestRun.loggedIn(CSCommOuterClass.Account.newBuilder()
				.addOwnDev(TestRun.own("CAM0000000000001", "123456", "客厅")).build());
		FragmentActivity main = Robolectric.buildActivity(SmartDoorMainActivity.class).setup().get();
		final GridView grid = (GridView) main.findViewById(R.id.camGridView);
		TestRun.until(() -> cell(grid, 0, R.id.camera_sts).equals("在线"), 5000);

		Intent intent = new Intent(main, Device_Setting.class).putExtra("device_position", 0);
		FragmentActivity settings = Robolectric.buildActivity(Device_Setting.class, intent).setup().get();
		ViewPager pager = (ViewPager) settings.findViewById(R.id.vPager);
		settings.findViewById(R.id.radio_safety).performClick();   // the 报警设置 tab
		assertEquals(1, pager.getCurrentItem());
		final ListView list = (ListView) settings.findViewById(R.id.alarmRuleList);
		// The list fills some time after the tab opens, hence the wait for both rows.
		TestRun.until(() -> list.getAdapter().getCount() == 2, 3000);
		assertEquals("结束时间:18:30", text(list, 0, R.id.textViewTimeEnd));
		assertEquals("侦测模式:移动侦测", text(list, 0, R.id.textViewIVSMode));
		assertEquals("报警声音:门铃", text(list, 0, R.id.textViewSoundName));

		list.getAdapter().getView(0, null, list).findViewById(R.id.textViewDelete).performClick();
		TestRun.until(() -> list.getAdapter().getCount() == 1, 3000);
		// Deleting row 0 removes the first rule on the device too, leaving the rule with sound a.
		assertEquals(1, rules.rules.size());
		assertEquals("报警声音:a", text(list, 0, R.id.textViewSoundName));

		list.getAdapter().getView(0, null, list).findViewById(R.id.textViewEdit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		// The edit dialog's items are toggled by position, and the positive button then saves the
		// rule.
		shadowOf(edit.getListView()).performItemClick(1);   // 消息推送 off
		shadowOf(edit.getListView()).performItemClick(3);   // 周一 on
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestRun.until(() -> text(list, 0, R.id.textViewPushEnable).equals("消息推送:关闭"), 3000);
		// Turning 周一 on sets bit 0: 0x60 | 0x01 = 0x61.
		assertEquals(0x61, rules.rules.get(0)[0]);

		settings.findViewById(R.id.radio_basic).performClick();
		assertEquals(0, pager.getCurrentItem());
		// The basic button must return to page 0 also after the pager was moved directly, not only
		// after a tab click.
		pager.setCurrentItem(1);
		settings.findViewById(R.id.radio_basic).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	private static String text(ListView list, int position, int id) {
		// Builds a fresh row view with nothing to reuse, so the text shows the adapter's current
		// data.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
