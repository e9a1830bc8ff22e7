package engine.core.app;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * One text-bank entry (UTF-8) split into lines at '\n'; '\r' is dropped, and so is an empty last
 * line.
 */
public class TextBlock {
   public int lineCount;
   private String[] lines;

   public TextBlock(byte[] data) {
      String text;
      try {
         text = new String(data, "UTF-8");
      } catch (UnsupportedEncodingException ex) {
         text = new String(data);
      }
      Vector list = new Vector();
      StringBuffer line = new StringBuffer();
      for (int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (c == '\n') {
            list.addElement(line.toString());
            line.setLength(0);
         } else if (c != '\r') {
            line.append(c);
         }
      }
      if (line.length() > 0) {
         list.addElement(line.toString());
      }
      this.lines = new String[list.size()];
      list.copyInto(this.lines);
      this.lineCount = this.lines.length;
   }

   public String line(int i) {
      return this.lines[i];
   }

   /**
    * [0] is the line count, [1..] the characters of each line. A line grows from minChars
    * characters while the next character still fits maxWidth.
    */
   public static byte[] wrap(String text, int maxWidth, int minChars) {
      int length = text.length();
      int lineChars = minChars;
      int start = 0;
      int count = 0;
      byte[] table = new byte[length / minChars + 2];
      while (true) {
         if (length <= start + lineChars) {
            count++;
            table[count] = (byte) (length - start);
            table[0] = (byte) count;
            return table;
         }
         if (GameCanvas.font.substringWidth(text, start, lineChars + 1) > maxWidth) {
            count++;
            table[count] = (byte) lineChars;
            start += lineChars;
            lineChars = minChars;
            continue;
         }
         lineChars++;
      }
   }
}
