/*
 * Stand-in for libBitterSam1, the game's native engine (a Cinder sketch), which can't be had
 * here. The build compiles this empty source into libBitterSam1.so so that Bridge's
 * System.loadLibrary("BitterSam1") succeeds; the engine's behaviour lives in the
 * chronotext.android.cinder.CinderDelegate stand-in.
 */
