/*
 * Holds app-wide mutable settings as static fields: a push flag, integer codes 0 to 10 for the
 * supported variants, the selected type, a debug flag, an app key and the title and list colors.
 * Each color is kept twice, as a "#rrggbb" string and as an int with the same digits. A caller
 * sets type and then calls init(), which rewrites all four color fields from type. The fields keep
 * their defaults until init() runs.
 */
package ObveRa;

public class ObveRa_2 {

    public static int PUSH_ENABLE = 0;


    public static int SMARTDOOR = 0;
    public static int YINGLONG = 1;
    public static int OMKER = 2;
    public static int JETWAY = 3;
    public static int VSAFE = 4;
    public static int JUGUANG =5;
    public static int JINSHANG =6;
    public static int FUCHANG = 7;
    public static int ZHONGTIAN = 8;
    public static int CALIMET = 9;
    public static int AIDOOR = 10;


    /**
     * Compared against the codes above by init(). The default 0 matches none of its branches, so
     * it takes the fallback colors.
     */
    public static int type = 0;



    public static int ble_debug = 0;
    public static String appkey;

    public static String titleColor = "#2a5aaf";
    /**
     * Same color as titleColor, held with no alpha byte: 0x2a5aaf has its top eight bits zero.
     */
    public static int nTitleColor =  0x2a5aaf;

    public static String listTitleColor = "#2a5aaf";
    public static int nListTitleColor =  0x2a5aaf;

    /**
     * Sets the title and list colors, each string with its int twin, for the current type.
     */
    public static void init(){
        if(type == JINSHANG){
            titleColor = "#97573b";
            nTitleColor = 0x97573b;

            nListTitleColor = nTitleColor;
            listTitleColor = "#97573b";


        }else if(type == OMKER){
            titleColor = "#296ed1";
            nTitleColor = 0x296ed1;

            listTitleColor = "#296ed1";
            nListTitleColor = 0x296ed1;


        }
        else if(type == VSAFE){
            titleColor = "#27a661";
            nTitleColor = 0x27a661;
            listTitleColor = "#2a5aaf";
            nListTitleColor = 0x2a5aaf;

        }
        else if(type == FUCHANG){
            titleColor = "#45cb99";
            nTitleColor = 0x45cb99;
            listTitleColor = "#45cb99";
            nListTitleColor = 0x45cb99;

        }
        else if(type == ZHONGTIAN){

            titleColor = "#156ccd";
            nTitleColor = 0x156ccd;
            listTitleColor = "#156ccd";
            nListTitleColor = 0x156ccd;
        }

        else if(type == AIDOOR){

            titleColor = "#1e1e1e";
            nTitleColor = 0x1e1e1e;
            listTitleColor = "#1e1e1e";
            listTitleColor = "#ec464a";
            nListTitleColor = 0xec464a;
        }

        else {
            titleColor = "#2a5aaf";
            nTitleColor = 0x2a5aaf;
            listTitleColor = "#2a5aaf";
            nListTitleColor = 0x2a5aaf;
        }
    }

}
