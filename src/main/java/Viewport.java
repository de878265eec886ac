/**
 * Fixed layout and limit integers, each returned by its own static method and set when the
 * interface is initialized. menuOffset calls initMargin directly instead of reading margin, so its
 * value, 70 + 63 = 133, does not depend on margin, which is declared after it. Several members
 * share the value 120, but each is a separate constant and can be changed on its own.
 */
interface Viewport {
   int viewWidth = initViewWidth();
   int viewHeight = initViewHeight();
   int tileSize = initTileSize();
   int menuOffset = initMargin() + 63;
   int cellSize = initCellSize();
   int panelWidth = initPanelWidth();
   int panelHeight = initPanelHeight();
   int buttonWidth = initButtonWidth();
   int margin = initMargin();
   int iconSize = initIconSize();
   int listHeight = initListHeight();
   int maxItems = initMaxItems();
   int memoryLimit = initMemoryLimit();
   int centerX = initCenterX();

   static int initViewWidth() {
      return 320;
   }

   static int initViewHeight() {
      return 300;
   }

   static int initTileSize() {
      return 120;
   }

   static int initCellSize() {
      return 16;
   }

   static int initPanelWidth() {
      return 120;
   }

   static int initPanelHeight() {
      return 120;
   }

   static int initButtonWidth() {
      return 120;
   }

   static int initMargin() {
      return 70;
   }

   static int initIconSize() {
      return 120;
   }

   static int initListHeight() {
      return 132;
   }

   static int initMaxItems() {
      return 819;
   }

   static int initMemoryLimit() {
      return 20480;
   }

   static int initCenterX() {
      return 120;
   }
}
