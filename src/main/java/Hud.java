/**
 * Screen y of the side arrows that point at off-screen targets. Set through a method, so it is
 * not a compile-time constant.
 */
interface Hud {
   /**
    * Not a constant expression, so readers fetch 240 at run time instead of inlining it.
    */
   int sideMarkerY = initSideMarkerY();

   static int initSideMarkerY() {
      return 240;
   }
}
