/**
 * Race values read by the racers. Values come from static methods, so they are not
 * compile-time constants.
 */
interface Race {
   int burnThreshold = initBurnThreshold();
   int tick = initTick();

   static int initBurnThreshold() {
      return 8192;
   }

   static int initTick() {
      return 4096;
   }
}
