/**
 * Sound slots. Set through a method, so it is not a compile-time constant.
 */
interface Sounds {
   int skid = initSkid();

   static int initSkid() {
      return 16;
   }
}
