/**
 * Steering, lean, drift and sound-cadence values of the player car. Angles use 2048 units per turn,
 * speeds (km/h << 12) * 10 / 36, times 12-bit fixed-point seconds (stopStateTime ms). Values come
 * from static methods, so they are not compile-time constants.
 */
interface SpriteConstants {
   int lowSpeedSteerLimit = initLowSpeedSteerLimit();
   /**
    * The high-speed limit equals the low-speed one minus this range: 256 - 128 = 128. Read as
    * angles at 2048 units per turn, that is 45 degrees down to 22.5 degrees.
    */
   int steerLimitRange = initSteerLimitRange();
   int highSpeedSteerLimit = initHighSpeedSteerLimit();
   int lowSpeedHeadingLimit = initLowSpeedHeadingLimit();
   /**
    * The heading limits follow the same rule: 256 - 128 = 128.
    */
   int headingLimitRange = initHeadingLimitRange();
   int highSpeedHeadingLimit = initHighSpeedHeadingLimit();
   int trackOffsetLimit = initTrackOffsetLimit();
   /**
    * The four thresholds rise 32, 64, 96, 160. Read as angles, 32 is about 5.6 degrees and 160
    * about 28 degrees.
    */
   int steerThreshold1 = initSteerThreshold1();
   int steerThreshold2 = initSteerThreshold2();
   int steerThreshold3 = initSteerThreshold3();
   int steerThreshold4 = initSteerThreshold4();
   /**
    * Starting from minDriftSteer (64), four steps of driftSteerStep (32) reach this 192.
    */
   int maxDriftSteer = initMaxDriftSteer();
   int minDriftSteer = initMinDriftSteer();
   int driftSteerStep = initDriftSteerStep();
   int driftSteerFull = initDriftSteerFull();
   int cameraLeanStep = initCameraLeanStep();
   int driftLeanStep = initDriftLeanStep();
   /**
    * 192 is twelve steps of driftLeanStep (16) or twenty-four steps of cameraLeanStep (8).
    */
   int maxDriftLean = initMaxDriftLean();
   /**
    * Equal to driftSteerFull (64) and smaller than steerCameraGap (96).
    */
   int driftCameraGap = initDriftCameraGap();
   int steerCameraGap = initSteerCameraGap();
   int curveRadiusScale = initCurveRadiusScale();
   /**
    * 68266 is 60 km/h in the speed unit. engineSoundSpeed (11377) is 10 km/h and engineHighSpeed
    * (170666) is 150 km/h.
    */
   int minDriftSpeed = initMinDriftSpeed();
   int engineSoundSpeed = initEngineSoundSpeed();
   int engineHighSpeed = initEngineHighSpeed();
   /**
    * 4096 is 1 s in the 12-bit time unit. skidInterval and offRoadSoundInterval, at 2048, are 0.5
    * s.
    */
   int engineSoundInterval = initEngineSoundInterval();
   int skidInterval = initSkidInterval();
   int offRoadSoundInterval = initOffRoadSoundInterval();
   /**
    * draftWait and draftDuration are both 4096, one second each.
    */
   int draftWait = initDraftWait();
   int draftDuration = initDraftDuration();
   int draftBonusRate = initDraftBonusRate();
   int shakeBase = initShakeBase();
   int shakeScale = initShakeScale();
   /**
    * Unlike the 12-bit times above, this one is counted in milliseconds, so 3000 is 3 s.
    */
   int stopStateTime = initStopStateTime();

   static int initLowSpeedSteerLimit() {
      return 256;
   }

   static int initSteerLimitRange() {
      return 128;
   }

   static int initHighSpeedSteerLimit() {
      return 128;
   }

   static int initLowSpeedHeadingLimit() {
      return 256;
   }

   static int initHeadingLimitRange() {
      return 128;
   }

   static int initHighSpeedHeadingLimit() {
      return 128;
   }

   static int initTrackOffsetLimit() {
      return 256;
   }

   static int initSteerThreshold1() {
      return 32;
   }

   static int initSteerThreshold2() {
      return 64;
   }

   static int initSteerThreshold3() {
      return 96;
   }

   static int initSteerThreshold4() {
      return 160;
   }

   static int initMaxDriftSteer() {
      return 192;
   }

   static int initMinDriftSteer() {
      return 64;
   }

   static int initDriftSteerStep() {
      return 32;
   }

   static int initDriftSteerFull() {
      // the drift camera keeps the wheel exactly driftCameraGap away (Racer.updateCamera)
      return 64;
   }

   static int initCameraLeanStep() {
      return 8;
   }

   static int initDriftLeanStep() {
      return 16;
   }

   static int initMaxDriftLean() {
      return 192;
   }

   static int initDriftCameraGap() {
      return 64;
   }

   static int initSteerCameraGap() {
      return 96;
   }

   static int initCurveRadiusScale() {
      return 256;
   }

   static int initMinDriftSpeed() {
      return 68266;
   }

   static int initEngineSoundSpeed() {
      return 11377;
   }

   static int initEngineHighSpeed() {
      return 170666;
   }

   static int initEngineSoundInterval() {
      return 4096;
   }

   static int initSkidInterval() {
      return 2048;
   }

   static int initOffRoadSoundInterval() {
      return 2048;
   }

   static int initDraftWait() {
      return 4096;
   }

   static int initDraftDuration() {
      return 4096;
   }

   static int initDraftBonusRate() {
      return 2048;
   }

   static int initShakeBase() {
      return 400;
   }

   static int initShakeScale() {
      return 1600;
   }

   static int initStopStateTime() {
      return 3000;
   }
}
