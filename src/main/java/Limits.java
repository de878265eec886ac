/**
 * Timer lengths, thresholds and speeds shared by the racers. Speeds are (km/h << 12) * 10 / 36,
 * times are 12-bit fixed-point seconds (4096 = 1 s). Values come from static methods, so they are
 * not compile-time constants.
 */
interface Limits {
   /**
    * Read in the speed unit above, 22755 is 20 km/h.
    */
   int acceleration = initAcceleration();
   int autoBrake = initAutoBrake();
   /**
    * 113777 is 100 km/h, since (100 << 12) * 10 / 36 truncates to it. The traffic test expects
    * every car sent out in the player's direction at minTrafficSpeed or faster, but below this.
    */
   int maxTrafficSpeed = initMaxTrafficSpeed();
   /**
    * 68266 is 60 km/h, the lowest speed the traffic test accepts for a car driving the player's
    * way.
    */
   int minTrafficSpeed = initMinTrafficSpeed();
   /**
    * Negative because it runs against the player: -91022 is -80 km/h. The traffic test expects
    * each oncoming car to be sent out at exactly this speed and more than 9 << 10 ahead of the
    * player.
    */
   int fastTrafficSpeed = initFastTrafficSpeed();
   /**
    * 8192 is 2 s in the 12-bit time unit (8192 / 4096).
    */
   int spawnInterval = initSpawnInterval();
   int stopThreshold = initStopThreshold();
   int releaseThreshold = initReleaseThreshold();
   int wallBlockTime = initWallBlockTime();
   int sideLimit = initSideLimit();
   /**
    * 34133 is 30 km/h. The chaser test expects a braking player who has been caught to be at or
    * below it when screen mode 34 is reached.
    */
   int frontLimit = initFrontLimit();
   int breakDuration = initBreakDuration();
   int transitionTime = initTransitionTime();
   /**
    * randomMin and randomMax bound a span of 4096 to 12288, which is 1.0 to 3.0 in 12-bit fixed
    * point.
    */
   int randomMin = initRandomMin();
   int randomMax = initRandomMax();
   int spawnLength = initSpawnLength();
   int deathLength = initDeathLength();
   int burnDuration = initBurnDuration();
   int burnLength = initBurnLength();
   int minDetailScale = initMinDetailScale();
   int nearRange = initNearRange();
   int throttleHold = initThrottleHold();
   int throttleWindow = initThrottleWindow();
   int puffLife = initPuffLife();
   /**
    * 410 / 4096 is just over 0.1 in 12-bit fixed point, so five of these fit within one puffLife
    * of 2048.
    */
   int puffInterval = initPuffInterval();
   int particleTime = initParticleTime();
   int inputDelay = initInputDelay();
   int finishBrakeTime = initFinishBrakeTime();
   int driftRecoveryTime = initDriftRecoveryTime();
   int brakeDelay = initBrakeDelay();
   int crashDelay = initCrashDelay();
   int blinkDelay = initBlinkDelay();
   int checkpointBlink = initCheckpointBlink();
   int countdownStart = initCountdownStart();
   int startBlinkDelay = initStartBlinkDelay();
   int bumpBlinkDelay = initBumpBlinkDelay();

   static int initAcceleration() {
      return 22755;
   }

   static int initAutoBrake() {
      return 34133;
   }

   static int initMaxTrafficSpeed() {
      return 113777;
   }

   static int initMinTrafficSpeed() {
      return 68266;
   }

   static int initFastTrafficSpeed() {
      return -91022;
   }

   static int initSpawnInterval() {
      return 8192;
   }

   static int initStopThreshold() {
      return 8192;
   }

   static int initReleaseThreshold() {
      return 2048;
   }

   static int initWallBlockTime() {
      return 1024;
   }

   static int initSideLimit() {
      return 34133;
   }

   static int initFrontLimit() {
      return 34133;
   }

   static int initBreakDuration() {
      return 8192;
   }

   static int initTransitionTime() {
      return 4096;
   }

   static int initRandomMin() {
      return 4096;
   }

   static int initRandomMax() {
      return 12288;
   }

   static int initSpawnLength() {
      return 4096;
   }

   static int initDeathLength() {
      return 8192;
   }

   static int initBurnDuration() {
      return 4096;
   }

   static int initBurnLength() {
      return 4096;
   }

   static int initMinDetailScale() {
      return 1024;
   }

   static int initNearRange() {
      return 600;
   }

   static int initThrottleHold() {
      return 4096;
   }

   static int initThrottleWindow() {
      return 1024;
   }

   static int initPuffLife() {
      return 2048;
   }

   static int initPuffInterval() {
      return 410;
   }

   static int initParticleTime() {
      return 2048;
   }

   static int initInputDelay() {
      return 1024;
   }

   static int initFinishBrakeTime() {
      return 4096;
   }

   static int initDriftRecoveryTime() {
      return 2048;
   }

   static int initBrakeDelay() {
      return 2048;
   }

   static int initCrashDelay() {
      return 2048;
   }

   static int initBlinkDelay() {
      return 4096;
   }

   static int initCheckpointBlink() {
      return 2048;
   }

   static int initCountdownStart() {
      return 327;
   }

   static int initStartBlinkDelay() {
      return 2;
   }

   static int initBumpBlinkDelay() {
      return 4;
   }
}
