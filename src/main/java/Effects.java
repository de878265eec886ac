/**
 * Start and end scale (12-bit fixed point) of the brake particles. Values come from static
 * methods, so they are not compile-time constants.
 */
interface Effects {
   /**
    * In 12-bit fixed point 2048 is 0.5 and 4096 is 1.0, so particles double in size.
    */
   int particleStartScale = initParticleStartScale();
   int particleEndScale = initParticleEndScale();

   static int initParticleStartScale() {
      return 2048;
   }

   static int initParticleEndScale() {
      return 4096;
   }
}
