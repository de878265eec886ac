/**
 * Screen positions of the target arrows. Values come from static methods, so they are not
 * compile-time constants.
 */
interface Screen {
   /**
    * 240 matches the width of the 240x320 test device.
    */
   int rightEdge = initRightEdge();
   int markerY = initMarkerY();

   static int initRightEdge() {
      return 240;
   }

   static int initMarkerY() {
      return 316;
   }
}
