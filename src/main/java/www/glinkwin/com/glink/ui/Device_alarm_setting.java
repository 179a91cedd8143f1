/*
 * Reads the alarm rules of the device chosen by the device_position argument when the view is
 * created, and shows the rules from each ACK. After each edit or delete it writes back the whole
 * rule set. Answers come through onStream, which copies the payload and posts it to handler. The
 * handler either redraws the list from it or, on ERR, shows a toast and reads the rules again.
 * rules and ruleList are rebuilt together in the same order, because a position in the adapter
 * indexes rules.
 */
package www.glinkwin.com.glink.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.AlarmConfig.AlarmRule;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPConst;
import www.glinkwin.com.glink.ui_adapter.AlarmRuleListAdapter;

/**
 * 报警设置页：从设备读取报警规则并列出，编辑改规则的星期和开关，删除移除规则。
 * TAGID_CMD_UPDATE_ALARMCFG with no data reads the device's rules; with an int count and that many
 * 160-byte records it replaces them. The device answers _ACK with the rules it keeps (count, then
 * records), which the list then shows, or _ERR.
 */
public class Device_alarm_setting extends Fragment {
    /**
     * The switches in the order the edit dialog lists them; checked[0], checked[1] and checked[2]
     * map to these masks.
     */
    private static final int RULE_FLAGS[] = {AlarmRule.RULE_ENABLE, AlarmRule.RULE_PUSH_ENABLE, AlarmRule.RULE_SOUND_ENABLE};
    private SSUDPClient client;
    /**
     * Rules in the order of the device's last ACK; rules.get(i) is the rule shown in row i of
     * ruleList.
     */
    private ArrayList<AlarmRule> rules = new ArrayList<AlarmRule>();
    private List<Map<String, Object>> ruleList = new ArrayList<Map<String, Object>>();
    private AlarmRuleListAdapter adapter;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SSUDPConst.TAGID_CMD_UPDATE_ALARMCFG_ACK) {
                showRules((byte[]) msg.obj);
            } else {
                Toast.makeText(getContext(), getString(R.string.str_alarmcfg_err), Toast.LENGTH_SHORT).show();
                // After an error the rules are read again, so the list shows what the device
                // really keeps rather than the change that failed.
                sendRules(null);
            }
        }
    };

    private SSUDPClientGroup.OnStreamRecvedListener onStream = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient c) {
            // Only answers for this page's device that carry one of the two alarm-config tags are
            // taken; every other stream is ignored here.
            if (c == client && (c.stream.type == SSUDPConst.TAGID_CMD_UPDATE_ALARMCFG_ACK
                    || c.stream.type == SSUDPConst.TAGID_CMD_UPDATE_ALARMCFG_ERR)) {
                // The payload is stream.length bytes starting 4 bytes into stream.buffer. It is
                // copied so the handler works on its own array, and the message's what is the tag
                // the handler branches on.
                handler.obtainMessage(c.stream.type, Arrays.copyOfRange(c.stream.buffer, 4, 4 + c.stream.length)).sendToTarget();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_alarm_setting, container, false);
        client = SSUDPClientGroup.objectOfIndex(getArguments().getInt("device_position"));
        adapter = new AlarmRuleListAdapter(getContext(), ruleList);
        adapter.setEditButtonClickListener(new AlarmRuleListAdapter.OnEditButtonClickListener() {
            @Override
            public void OnEditButtonClick(int ctrl, int position) {
                // ctrl 0 is the edit button. Any other value deletes the rule at position by
                // sending every other rule. rules itself is left as it is until the device's ACK
                // rebuilds it.
                if (ctrl == 0) {
                    editRule(rules.get(position));
                } else {
                    ArrayList<AlarmRule> left = new ArrayList<AlarmRule>(rules);
                    left.remove(position);
                    sendRules(left);
                }
            }
        });
        ((ListView) view.findViewById(R.id.alarmRuleList)).setAdapter(adapter);
        // The listener is added before the read request goes out, so the device's first answer is
        // not missed; onDestroyView removes it.
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(onStream);
        sendRules(null);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(onStream);
    }

    /** null reads the device's rules; a list replaces them. */
    private void sendRules(List<AlarmRule> list) {
        if (list == null) {
            client.sendPacket(SSUDPConst.TAGID_CMD_UPDATE_ALARMCFG, new byte[0], 0);
            return;
        }
        // A count, then one 160-byte record per rule: two rules make 4 + 320 = 324 bytes. An empty
        // list sends a count of 0, which replaces the device's rules with none, unlike null, which
        // only reads them.
        byte[] buf = new byte[4 + list.size() * 160];
        JCType.int2byte(list.size(), buf, 0);
        for (int i = 0; i < list.size(); i++) {
            // member2byte refreshes the rule's buffer from its fields, so changes made on the
            // fields are what gets sent.
            list.get(i).member2byte();
            System.arraycopy(list.get(i).buffer, 0, buf, 4 + i * 160, 160);
        }
        client.sendPacket(SSUDPConst.TAGID_CMD_UPDATE_ALARMCFG, buf, buf.length);
    }

    /** Lists the rules of the device's answer; a record whose checksum fails is left out. */
    private void showRules(byte[] data) {
        rules.clear();
        ruleList.clear();
        // Fewer than 4 bytes counts as no rules, and a count of 0 or less lists nothing.
        int count = data.length < 4 ? 0 : JCType.byte2int(data, 0);
        // The loop stops at the count or at the last whole record, whichever comes first. A count
        // of 3 with 324 bytes lists 2 rules.
        for (int i = 0; i < count && 4 + (i + 1) * 160 <= data.length; i++) {
            AlarmRule rule = new AlarmRule(getContext());
            System.arraycopy(data, 4 + i * 160, rule.buffer, 0, 160);
            // A record that fails byte2member goes into neither list, so rules and ruleList stay
            // aligned.
            if (!rule.byte2member()) {
                continue;
            }
            rules.add(rule);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("week", rule.week_bit);
            map.put("starttime", rule.time_start);
            map.put("endtime", rule.time_end);
            map.put("ivstype", rule.alarm_mode);
            // Each switch is stored as its masked bit, not as 1, so any nonzero value means on.
            map.put("ruleenable", rule.funmask & AlarmRule.RULE_ENABLE);
            map.put("soundenable", rule.funmask & AlarmRule.RULE_SOUND_ENABLE);
            map.put("msgpush", rule.funmask & AlarmRule.RULE_PUSH_ENABLE);
            map.put("soundrep", rule.replay_cnt);
            map.put("soundname", rule.soundName);
            ruleList.add(map);
        }
        adapter.notifyDataSetChanged();
    }

    /** The rule's enable, push and sound switches, then its weekdays; OK sends the changed rule. */
    private void editRule(final AlarmRule rule) {
        ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.str_ruleenable));
        items.add(getString(R.string.str_pushenable));
        items.add(getString(R.string.str_soundenable));
        items.addAll(AlarmRule.getWeekLst(getContext()));
        // The three switches come first, then the weekdays: checked[3 + i] stands for bit i of
        // week_bit.
        final boolean checked[] = new boolean[items.size()];
        for (int i = 0; i < RULE_FLAGS.length; i++) {
            checked[i] = (rule.funmask & RULE_FLAGS[i]) != 0;
        }
        for (int i = 0; i < 7; i++) {
            checked[3 + i] = (rule.week_bit & (1 << i)) != 0;
        }
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The dialog changes only checked. The rule is untouched until OK, so
                        // Cancel drops every change.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < RULE_FLAGS.length; i++) {
                            // Each switch sets or clears only its own mask and leaves the other
                            // bits of funmask as they were. For example, a set RULE_ENABLE with
                            // checked[0] false is cleared.
                            rule.funmask = checked[i] ? rule.funmask | RULE_FLAGS[i] : rule.funmask & ~RULE_FLAGS[i];
                        }
                        // week_bit is rebuilt from zero: checked weekdays 0 and 2 give binary 101,
                        // which is 5.
                        rule.week_bit = 0;
                        for (int i = 0; i < 7; i++) {
                            if (checked[3 + i]) {
                                rule.week_bit |= 1 << i;
                            }
                        }
                        // rule is one of the objects in rules, so the changed rule goes out inside
                        // the full set, with every other rule as last received.
                        sendRules(rules);
                    }
                })
                .setNegativeButton(getString(R.string.str_cancle), null)
                .show();
    }
}
