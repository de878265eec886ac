/**
 * Holds a single int constant, bufferSize, set to 1024 by a static method.
 */
interface BufferConstants {
   int bufferSize = initBufferSize();

   static int initBufferSize() {
      return 1024;
   }
}
