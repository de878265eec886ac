/**
 * Holds two int constants, 2867 and 2048, each returned by its own static method.
 */
interface LimitConstants {
   int sizeLimitA = initSizeLimitA();
   int sizeLimitB = initSizeLimitB();

   static int initSizeLimitA() {
      return 2867;
   }

   static int initSizeLimitB() {
      return 2048;
   }
}
