/*
 * Caches a pack's PNG images by index and recoloured copies of them. get() loads an image on first
 * request and keeps it until release(); getTransformed() builds a dimmed or template-recoloured
 * copy once and stores it in a Hashtable; getData() reads its text file afresh on every call
 * without caching.
 */
package engine.core.res;

import game.ui.GameScreen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * A named pack: image i is /img/NAME/i.png, data entry i is /data/NAME/i.txt. Images load on
 * first use and stay cached until release().
 */
public class ImagePack {
   public final int count;
   public Image lastImage;
   private final String name;
   private Image[] images;
   private Hashtable variants = new Hashtable();

   public ImagePack(String name, int count, int n2) {
      this.name = name;
      this.count = count;
      this.images = new Image[count];
   }

   /**
    * Every entry is read from its own file on demand, so no source stays open.
    */
   public void close() {
   }

   public Image get(int idx) {
      // An index past the initial count grows the array to idx + 1 instead of failing.
      if (idx >= this.images.length) {
         Image[] grown = new Image[idx + 1];
         System.arraycopy(this.images, 0, grown, 0, this.images.length);
         this.images = grown;
      }
      if (this.images[idx] == null) {
         String path = "/img/" + this.name + "/" + idx + ".png";
         try {
            this.images[idx] = Image.createImage(path);
         } catch (IOException ex) {
            // A missing or unreadable image surfaces as an unchecked exception carrying the path.
            throw new IllegalStateException(path);
         }
      }
      return this.lastImage = this.images[idx];
   }

   /**
    * variant -1: the plain image; 127: dimmed grey; 0-84: recoloured by GameScreen.cardTemplates[variant].
    */
   public Image getTransformed(int idx, byte variant) {
      if (variant == -1) {
         return get(idx);
      }
      // The key packs the index above the low byte; example: idx 3 with variant 127 gives 3 * 256
      // + 127 = 895.
      Integer key = new Integer(idx << 8 | variant & 0xff);
      Image image = (Image) this.variants.get(key);
      if (image == null) {
         // Reuses the cached plain image when present; otherwise get() loads it, which also sets
         // lastImage.
         Image plain = this.images.length > idx && this.images[idx] != null ? this.images[idx] : get(idx);
         image = variant == 127 ? Palette.dim(plain) : GameScreen.cardTemplates[variant].apply(plain);
         this.variants.put(key, image);
      }
      return image;
   }

   public byte[] getData(int idx) throws IOException {
      String path = "/data/" + this.name + "/" + idx + ".txt";
      InputStream in = ImagePack.class.getResourceAsStream(path);
      if (in == null) {
         throw new IOException(path);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      for (int r; (r = in.read(buf)) > 0;) {
         out.write(buf, 0, r);
      }
      in.close();
      return out.toByteArray();
   }

   public void release() {
      for (int i = 0; i < this.images.length; ++i) {
         this.images[i] = null;
      }
      // Recoloured copies are dropped along with the plain images, so they are rebuilt after a
      // release.
      this.variants.clear();
      this.lastImage = null;
   }
}
