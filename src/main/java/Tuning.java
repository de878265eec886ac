/**
 * Speeds, times and scales for hits, AI targets and effect puffs. Speeds are (km/h << 12) * 10 / 36,
 * times and scales 12-bit fixed point. Values come from static methods, so they are not
 * compile-time constants.
 */
interface Tuning {
   /**
    * 11377 is 10 km/h in the speed unit. minTargetSpeed is 40 km/h, midSpeed 60, crawlSpeed and
    * hitSoundSpeed 20, and crashSpeed 100.
    */
   int minSpeed = initMinSpeed();
   int minTargetSpeed = initMinTargetSpeed();
   int midSpeed = initMidSpeed();
   int crawlSpeed = initCrawlSpeed();
   /**
    * In the 12-bit time unit, 12288 is 3 s and slowAttack's 24576 is 6 s.
    */
   int fastAttack = initFastAttack();
   int slowAttack = initSlowAttack();
   int crashSpeed = initCrashSpeed();
   int hitSoundSpeed = initHitSoundSpeed();
   int pushSpeed = initPushSpeed();
   int cameraPush = initCameraPush();
   int turnRate = initTurnRate();
   int timeUnit = initTimeUnit();
   /**
    * In 12-bit fixed point, 2048 is 0.5 and effectScaleMax's 4096 is 1.0, so the pair spans half
    * to full scale.
    */
   int effectScaleMin = initEffectScaleMin();
   int effectScaleMax = initEffectScaleMax();
   int arcPeak = initArcPeak();
   /**
    * -262144 / 4096 is -64 in 12-bit fixed point.
    */
   int arcHeight = initArcHeight();
   /**
    * 5462 / 4096 is about 1.33 and lightDamage's 2730 / 4096 about 0.67, so heavy is twice light,
    * give or take rounding.
    */
   int heavyDamage = initHeavyDamage();
   int lightDamage = initLightDamage();

   static int initMinSpeed() {
      return 11377;
   }

   static int initMinTargetSpeed() {
      return 45511;
   }

   static int initMidSpeed() {
      return 68266;
   }

   static int initCrawlSpeed() {
      return 22755;
   }

   static int initFastAttack() {
      return 12288;
   }

   static int initSlowAttack() {
      return 24576;
   }

   static int initCrashSpeed() {
      return 113777;
   }

   static int initHitSoundSpeed() {
      return 22755;
   }

   static int initPushSpeed() {
      return 40;
   }

   static int initCameraPush() {
      return 20;
   }

   static int initTurnRate() {
      return 60;
   }

   static int initTimeUnit() {
      return 1000;
   }

   static int initEffectScaleMin() {
      return 2048;
   }

   static int initEffectScaleMax() {
      return 4096;
   }

   static int initArcPeak() {
      return 4096;
   }

   static int initArcHeight() {
      return -262144;
   }

   static int initHeavyDamage() {
      return 5462;
   }

   static int initLightDamage() {
      return 2730;
   }
}
