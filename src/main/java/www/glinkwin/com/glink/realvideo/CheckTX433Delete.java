/*
 * Confirms a delete: a non-zero index passes at once and resets the counter, while index 0 needs
 * repeated calls inside a 1500 ms window.
 */
package www.glinkwin.com.glink.realvideo;

public class CheckTX433Delete {

    private static int delete_try_count =0;
    private static long delete_last_date=0;

    public static boolean isDelete(int idx){
        if (idx != 0) {
        delete_last_date = 0;
        delete_try_count = 0;
           return true;
        }

        if (0 == delete_last_date) delete_try_count = 0;

        delete_try_count ++;

        long startTime = System.currentTimeMillis();

        // The window opens at the first call, which leaves count at 0; the sixth call within 1500
        // ms of it reaches count 5 and returns true.
        if ((startTime - delete_last_date) < 1500) {
             if (delete_try_count >= 5) {
                 return true;
             }
        }else{
            delete_try_count = 0;
            delete_last_date = startTime;
        }

        return false;
    }
}
