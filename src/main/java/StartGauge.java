/**
 * Bounds of the start meter. Values come from static methods, so they are not compile-time
 * constants.
 */
interface StartGauge {
   /**
    * The meter runs from 0 to 200.
    */
   int lower = initLower();
   /**
    * Read at run time, since it is not a constant expression.
    */
   int upper = initUpper();

   static int initLower() {
      return 0;
   }

   static int initUpper() {
      return 200;
   }
}
