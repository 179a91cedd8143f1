/*
 * Holds one alarm rule and converts it to and from a fixed 160-byte record: seven 4-byte ints at
 * offsets 0 to 27, the 128-byte sound name at 28 to 155 and a 4-byte checksum at 156.
 * member2byte() fills buffer from the fields and stamps the checksum. byte2member() does the
 * reverse and reports whether the stored checksum matches. Static helpers build the localized
 * alarm-type and weekday lists once, and typeIndex turns a mode code into a position in the
 * alarm-type list.
 */
package www.glinkwin.com.glink.AlarmConfig;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import www.doorway.com.omker.R;
import www.glinkwin.com.glink.common.JCType;

public class AlarmRule {
    final public static int ALARM_MODE_IVS_REGION_CONTAIN = 0x2002;
    final public static int ALARM_MODE_IVS_REGION_STAND_IN = 0x2003;

    final public static int ALARM_MODE_IVS_MOVE = 0x4004;
    final public static int ALARM_MODE_IVS_MOVE_REGION_CONTAIN = 0x4005;
    final public static int ALARM_MODE_IVS_MOVE_REGION_STAND_IN = 0x4006;

    final public static int ALARM_MODE_CLOCK = 0x1000;

    final public static int ALARM_MODE_IVS = 0x2001;

    /**
     * Bit flags combined into funmask; for example, 1|2|8 = 11 enables the rule, push and image.
     */
    final public static int RULE_ENABLE = 1;
    final public static int RULE_PUSH_ENABLE = 2;
    final public static int RULE_SOUND_ENABLE = 4;
    final public static int RULE_IMAGE_ENABLE = 8;

    public static ArrayList<String> alarmType = null;
    public static HashMap<Integer, String> alarmType2String = null;
    public static ArrayList<String> weekLst = null;

    /**
     * Position i names the same mode as entry i of getAlarmType(). Entries 4 and 5 hold 0x4006
     * then 0x4005, following the list's order rather than numeric order.
     */
    public static final int typeIndex[] = {
            ALARM_MODE_IVS,
            ALARM_MODE_IVS_REGION_CONTAIN,
            ALARM_MODE_IVS_REGION_STAND_IN,
            ALARM_MODE_IVS_MOVE,
            ALARM_MODE_IVS_MOVE_REGION_STAND_IN,
            ALARM_MODE_IVS_MOVE_REGION_CONTAIN
    };

    public int alarm_mode;

    public int week_bit;


    public int funmask;


    public int time_start;

    public int time_end;

    public int replay_cnt;


    public int msg_cnt;


    public String soundName;


    public byte[] sound_name = new byte[128];

    int crc32;




    public byte[] buffer = new byte[160];



    /**
     * Built on the first call only, so later contexts are ignored and the strings stay in the
     * language of that first call.
     */
    public static ArrayList<String> getAlarmType(Context context) {
        if (alarmType == null) {
            alarmType = new ArrayList<String>(Arrays.asList(new String[] {
                    context.getString(R.string.str_ivs_pople),
                    context.getString(R.string.str_ivs_pople_in),
                    context.getString(R.string.str_ivs_pople_stdin),
                    context.getString(R.string.str_ivs_motion),
                    context.getString(R.string.str_ivs_motion_stdin),
                    context.getString(R.string.str_ivs_motion_in)
            }));
        }

        return alarmType;
    }

    /**
     * Cached like alarmType. Keys are mode codes, filled by an instance initializer of an
     * anonymous HashMap subclass that reads the final context.
     */
    public static HashMap<Integer, String> getAlarmType2String(final Context context) {
        if (alarmType2String == null) {
            alarmType2String = new HashMap<Integer, String>() {
               {
                   put(ALARM_MODE_IVS, context.getString(R.string.str_ivs_pople));
                   put(ALARM_MODE_IVS_REGION_CONTAIN, context.getString(R.string.str_ivs_pople_in));
                   put(ALARM_MODE_IVS_REGION_STAND_IN, context.getString(R.string.str_ivs_pople_stdin));
                   put(ALARM_MODE_IVS_MOVE, context.getString(R.string.str_ivs_motion));
                   put(ALARM_MODE_IVS_MOVE_REGION_STAND_IN, context.getString(R.string.str_ivs_motion_stdin));
                   put(ALARM_MODE_IVS_MOVE_REGION_CONTAIN, context.getString(R.string.str_ivs_motion_in));
               }
            };
        }

        return alarmType2String;
    }

    /**
     * Linear search of typeIndex. 0x4006 gives 4, and any code not listed, such as
     * ALARM_MODE_CLOCK, gives 0, the same as ALARM_MODE_IVS.
     */
    public static int getAlarmTypeIndex(int type) {
        for (int i = 0; i < typeIndex.length; ++i) {
            if (type == typeIndex[i])
                return i;
        }

        return 0;
    }

    public static ArrayList<String> getWeekLst(Context context) {
        if (weekLst == null) {
            weekLst = new ArrayList<String>(Arrays.asList(new String[] {
                    context.getString(R.string.str_week1),
                    context.getString(R.string.str_week2),
                    context.getString(R.string.str_week3),
                    context.getString(R.string.str_week4),
                    context.getString(R.string.str_week5),
                    context.getString(R.string.str_week6),
                    context.getString(R.string.str_week7),
            }));
        }

        return weekLst;
    }


    /**
     * Static, so each new rule replaces the context for all instances.
     */
    public static Context mContext;

    public AlarmRule(Context context)
    {
        mContext = context;
    }


    public String oldSoundName = " ";

    /**
     * Run by member2byte(), so every serialized rule carries RULE_IMAGE_ENABLE whatever funmask
     * held.
     */
    void fixValue()
    {
        funmask |=RULE_IMAGE_ENABLE;
    }


    public boolean  byte2member()
    {
        boolean ret = false;

        int i=0;
        week_bit =  JCType.byte2int(buffer, i);
        i += 4;

        alarm_mode =  JCType.byte2int(buffer, i);
        i += 4;

        time_start =  JCType.byte2int(buffer, i);
        i += 4;

        time_end =  JCType.byte2int(buffer, i);
        i += 4;

        funmask =  JCType.byte2int(buffer, i);
        i += 4;

        replay_cnt =  JCType.byte2int(buffer, i);
        i += 4;

        msg_cnt =  JCType.byte2int(buffer, i);
        i += 4;

        System.arraycopy(buffer, i, sound_name, 0, sound_name.length);
        i += sound_name.length;

        // the checksum is computed with its own slot zeroed
        crc32 =  JCType.byte2int(buffer, i);
        // Leaves the slot zeroed in buffer. A second call on the same buffer then reads 0 and
        // fails unless the weighted sum is itself 0.
        JCType.int2byte(0, buffer, i);

        // name ends at the first pair of zero bytes
        for(i=0; i<sound_name.length-1; i++)
        {
            if(0 ==sound_name[i])
            {
                if(0 == sound_name[i+1])
                {
                    break;
                }
            }
        }

        // i is the index of the first zero of a zero pair, or 127 if there is none. For example,
        // 'a','b',0,0 gives i = 2 and the name "ab", and a leading zero pair gives i = 0 and "".
        // Bytes are decoded with the platform default charset.
        if( i > 0)
           soundName = new String(sound_name, 0, i);
        else
           soundName = "";


        // Each byte is sign-extended before weighting, so 0xFF counts as -1. For example,
        // buffer[1] = 5 and buffer[2] = (byte)0xFF give 1*5 + 2*(-1) = 3. The magnitude stays
        // below 1.7 million, well inside int range.
        int crcmk=0;
        for(i=0; i<buffer.length; i++)
        {
            crcmk += i * (int)buffer[i];
        }

        // The fields are already overwritten when this check fails.
        if(crcmk == crc32) {
            ret = true;
        }

        return ret;

    }

    /**
     * Needs a non-null soundName whose default-charset encoding fits in 128 bytes, or getBytes()
     * or arraycopy throws. A name of 127 bytes or more leaves no zero pair, so byte2member() reads
     * back at most 127 of its bytes.
     */
    public void   member2byte()
    {
        fixValue();

        int i=0;
        JCType.int2byte( week_bit, buffer, i);
        i += 4;

        JCType.int2byte( alarm_mode, buffer, i);
        i += 4;

        JCType.int2byte( time_start, buffer, i);
        i += 4;

        JCType.int2byte( time_end, buffer, i);
        i += 4;

        JCType.int2byte( funmask, buffer, i);
        i += 4;

        JCType.int2byte( replay_cnt, buffer, i);
        i += 4;

        JCType.int2byte( msg_cnt, buffer, i);
        i += 4;

        // Clears the previous name so a shorter one is followed by zeros, which byte2member()
        // needs as its terminator.
        Arrays.fill(sound_name, (byte) 0);
        byte[] stringBits = soundName.getBytes();

        System.arraycopy(soundName.getBytes(), 0, sound_name, 0, stringBits.length);
        System.arraycopy(sound_name, 0, buffer, i, sound_name.length);
        i += sound_name.length;


        // weighted byte sum over the buffer with the checksum slot zeroed
        crc32=0;
        // Zeroed before summing, matching how byte2member() recomputes it.
        JCType.int2byte(crc32, buffer, i);
        for(int j=0; j<buffer.length; j++)
        {
            crc32 += j * (int)buffer[j];
        }
        JCType.int2byte(crc32, buffer, i);
    }

}
