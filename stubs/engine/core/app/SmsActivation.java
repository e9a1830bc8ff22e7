/*
 * STAND-IN for the SMS billing (paid activation) SDK, which cannot be had. It charges nothing and
 * always answers unpaid: send() fails without sending, activated and charged stay false. Only test
 * code may set activated/charged to true.
 */
package engine.core.app;

import game.ui.GameScreen;

import java.util.Hashtable;

public class SmsActivation {
   public static boolean activated;
   public static boolean charged;
   private static String message = "\u6e38\u620f\u5c1a\u672a\u6fc0\u6d3b\u3002";
   private static Hashtable params = new Hashtable();

   public static String getMessage() {
      return message;
   }

   public static void clearParams() {
      params.clear();
   }

   public static void setParam(String key, String value) {
      params.put(key, value);
   }

   /**
    * Finishes on its own thread after a short wait and shows the result screen (state 120).
    */
   public static void send() {
      new Thread() {
         public void run() {
            try {
               Thread.sleep(1500);
            } catch (InterruptedException ex) {
            }
            message = "\u6fc0\u6d3b\u5931\u8d25\uff1a\u672c\u7248\u672c\u65e0\u6cd5\u53d1\u9001\u77ed\u4fe1\uff0c\u672a\u6263\u8d39\u3002";
            GameScreen.requestState(120);
         }
      }.start();
   }
}
