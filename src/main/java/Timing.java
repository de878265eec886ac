/**
 * Hit reaction times in 12-bit fixed-point seconds. Values come from static methods, so they are
 * not compile-time constants.
 */
interface Timing {
   /**
    * With 4096 = 1 s: hit 1 s, crash 2 s, impact 0.5 s.
    */
   int hit = initHit();
   int crash = initCrash();
   int impact = initImpact();

   static int initHit() {
      return 4096;
   }

   static int initCrash() {
      return 8192;
   }

   static int initImpact() {
      return 2048;
   }
}
