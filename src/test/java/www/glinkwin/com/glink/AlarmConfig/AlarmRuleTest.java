/*
 * Checks the rule's byte record in both directions. record fills every field and packs them with
 * member2byte. The first test copies the 160 bytes into a fresh rule and unpacks them. The second
 * test alters one byte and expects byte2member to reject the record.
 */
package www.glinkwin.com.glink.AlarmConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** AlarmRule's 160-byte record, which the alarm page sends to the device and reads back. */
public class AlarmRuleTest {

	/**
	 * Each call builds and packs a new rule, so the two tests share no buffer.
	 */
	private static AlarmRule record() {
		AlarmRule rule = new AlarmRule(null);
		rule.week_bit = 0x41;
		rule.alarm_mode = AlarmRule.ALARM_MODE_IVS_MOVE;
		rule.time_start = 30600;
		rule.time_end = 64800;
		rule.funmask = AlarmRule.RULE_ENABLE;
		rule.replay_cnt = 3;
		rule.msg_cnt = 9;
		rule.soundName = "a";
		rule.member2byte();
		return rule;
	}

	@Test
	public void recordReadsBackEveryFieldAndAOneLetterSoundName() {
		AlarmRule read = new AlarmRule(null);
		System.arraycopy(record().buffer, 0, read.buffer, 0, 160);
		assertTrue(read.byte2member());
		assertEquals(0x41, read.week_bit);
		assertEquals(AlarmRule.ALARM_MODE_IVS_MOVE, read.alarm_mode);
		assertEquals(30600, read.time_start);
		assertEquals(64800, read.time_end);
		// Only RULE_ENABLE was set, yet the read-back mask also holds RULE_IMAGE_ENABLE, so
		// packing or unpacking adds that flag.
		assertEquals(AlarmRule.RULE_ENABLE | AlarmRule.RULE_IMAGE_ENABLE, read.funmask);
		assertEquals(3, read.replay_cnt);
		assertEquals(9, read.msg_cnt);
		assertEquals("a", read.soundName);
	}

	@Test
	public void recordWithAChangedByteFailsItsChecksum() {
		AlarmRule read = new AlarmRule(null);
		System.arraycopy(record().buffer, 0, read.buffer, 0, 160);
		// Overwriting one byte of an otherwise valid record must be enough to make byte2member
		// return false.
		read.buffer[29] = 'b';
		assertFalse(read.byte2member());
	}
}
