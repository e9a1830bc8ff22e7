/*
 * Builds new images from an image's ARGB pixels: apply() swaps listed colours or paints every
 * visible pixel one colour, and dim() turns each pixel into a darkened grey. all stays -1 unless
 * the single-colour constructor sets it, and that mode takes precedence over the lists.
 */
package engine.core.res;

import javax.microedition.lcdui.Image;

/**
 * A colour-replacement table: each colour in from becomes the colour at the same place in to;
 * with a single target every opaque pixel takes that colour. Alpha is kept.
 */
public class Palette {
   private int[] from;
   private int[] to;
   private int all = -1;

   public Palette(int[] from, int[] to) {
      this.from = from;
      this.to = to;
   }

   public Palette(int from, int to) {
      this(new int[]{from}, new int[]{to});
   }

   public Palette(int rgb) {
      this.all = rgb & 0xffffff;
   }

   public Image apply(Image image) {
      int w = image.getWidth();
      int h = image.getHeight();
      int[] pixels = new int[w * h];
      image.getRGB(pixels, 0, w, 0, 0, w, h);
      for (int i = 0; i < pixels.length; ++i) {
         int alpha = pixels[i] & 0xff000000;
         if (alpha == 0) {
            // Fully transparent pixels are left as they are; partly transparent ones are
            // recoloured with their alpha kept.
            continue;
         }
         int rgb = pixels[i] & 0xffffff;
         if (this.all >= 0) {
            pixels[i] = alpha | this.all;
            continue;
         }
         for (int c = 0; c < this.from.length; ++c) {
            // The first matching entry wins; colours not in from stay unchanged.
            if (this.from[c] == rgb) {
               pixels[i] = alpha | this.to[c];
               break;
            }
         }
      }
      return Image.createRGBImage(pixels, w, h, true);
   }

   static Image dim(Image image) {
      int w = image.getWidth();
      int h = image.getHeight();
      int[] pixels = new int[w * h];
      image.getRGB(pixels, 0, w, 0, 0, w, h);
      for (int i = 0; i < pixels.length; ++i) {
         int p = pixels[i];
         // The weights sum to 100, so dividing by 200 gives half the luminance: white becomes 127,
         // pure red 38.
         int grey = ((p >> 16 & 0xff) * 30 + (p >> 8 & 0xff) * 59 + (p & 0xff) * 11) / 200;
         pixels[i] = p & 0xff000000 | grey << 16 | grey << 8 | grey;
      }
      return Image.createRGBImage(pixels, w, h, true);
   }
}
