package engine.core.world;

import engine.core.res.ImagePack;

// Shared field effect sprites ("fx" pack, images 39 and 40).
public final class Resources {
   public static ImagePack effects;

   static {
      try {
         (effects = new ImagePack("fx", 41, 41)).close();
      } catch (Exception ex) {
      }
   }
}
