/**
 * Race values read by the racers. Values come from static methods, so they are not
 * compile-time constants.
 */
interface Race {
   /**
    * Not constant expressions, so readers fetch both values at run time.
    */
   int burnThreshold = initBurnThreshold();
   int launchStuntTime = initLaunchStuntTime();

   static int initBurnThreshold() {
      return 8192;
   }

   static int initLaunchStuntTime() {
      return 4096;
   }
}
