/*
 * Loads an animation description from a text resource into Frame objects and exposes one current
 * frame. The constructor reads the whole resource, splits it into lines with TextBlock, parses
 * each with numbers() and keeps lines with at least four numbers, up to maxFrames; setFrame picks
 * the frame that offsetX, offsetY and frame return.
 */
package engine.core.map;

import engine.core.app.TextBlock;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

/**
 * Frames read from /anim/NAME.txt, one frame a line:
 * offsetX offsetY width height, then per part: part x y (part = image id | transform << 12).
 * Lines starting with '#' are skipped; at most maxFrames frames are kept.
 */
public class Animation {
   public static class Frame {
      public int offsetX;
      public int offsetY;
      public int width;
      public int height;
      public int partCount;
      public int[] parts;
      public int[] partX;
      public int[] partY;
   }

   public Frame frame;
   private Frame[] frames;

   public Animation(String name, int maxFrames) throws IOException {
      InputStream in = Animation.class.getResourceAsStream("/anim/" + name + ".txt");
      if (in == null) {
         throw new IOException(name);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      for (int r; (r = in.read(buf)) > 0;) {
         out.write(buf, 0, r);
      }
      in.close();
      TextBlock text = new TextBlock(out.toByteArray());
      // Sized for the worst case; trimmed to the number of valid frames below.
      Frame[] list = new Frame[text.lineCount < maxFrames ? text.lineCount : maxFrames];
      int count = 0;
      for (int i = 0; i < text.lineCount && count < list.length; ++i) {
         int[] v = numbers(text.line(i));
         // Blank, comment and short lines yield fewer than four numbers and are skipped without
         // using a frame slot.
         if (v.length < 4) {
            continue;
         }
         Frame f = new Frame();
         f.offsetX = v[0];
         f.offsetY = v[1];
         f.width = v[2];
         f.height = v[3];
         // Each part takes three numbers and leftovers are ignored; example: ten numbers give (10
         // - 4) / 3 = 2 parts.
         f.partCount = (v.length - 4) / 3;
         f.parts = new int[f.partCount];
         f.partX = new int[f.partCount];
         f.partY = new int[f.partCount];
         for (int p = 0; p < f.partCount; ++p) {
            f.parts[p] = v[4 + p * 3];
            f.partX[p] = v[5 + p * 3];
            f.partY[p] = v[6 + p * 3];
         }
         list[count++] = f;
      }
      this.frames = new Frame[count];
      System.arraycopy(list, 0, this.frames, 0, count);
      // With no valid frame the array is empty and setFrame(0) throws
      // ArrayIndexOutOfBoundsException.
      setFrame(0);
   }

   private static int[] numbers(String line) {
      line = line.trim();
      if (line.length() == 0 || line.charAt(0) == '#') {
         return new int[0];
      }
      // A line of n characters holds at most n numbers, so this buffer never overflows.
      int[] v = new int[line.length()];
      int count = 0;
      int start = -1;
      // Running to i == length treats the end as a separator, so the last number is flushed; a
      // non-numeric token throws NumberFormatException.
      for (int i = 0; i <= line.length(); ++i) {
         boolean blank = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
         if (!blank && start < 0) {
            start = i;
         } else if (blank && start >= 0) {
            v[count++] = Integer.parseInt(line.substring(start, i));
            start = -1;
         }
      }
      int[] out = new int[count];
      System.arraycopy(v, 0, out, 0, count);
      return out;
   }

   public void setFrame(int i) {
      this.frame = this.frames[i];
   }

   public int offsetX() {
      return this.frame.offsetX;
   }

   public int offsetY() {
      return this.frame.offsetY;
   }
}
