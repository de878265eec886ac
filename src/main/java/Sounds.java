/**
 * Sound slots. Set through a method, so it is not a compile-time constant.
 */
interface Sounds {
   /**
    * The skid loop (channel 2). A slot of its own: SoundPlayer shares one player per slot, so
    * sharing the drift start's slot 16 (channel 1) let every channel-1 sound stop the loop.
    */
   int skid = initSkid();

   static int initSkid() {
      // 18 is kept for the skid loop alone; another sound here would share its player.
      return 18;
   }
}
