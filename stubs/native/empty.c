/*
 * Empty stand-in for the vendor's Android native libraries "iconv" and "ZBarDecoder", which QrScan
 * loads with System.loadLibrary. The build compiles this file with gcc -shared -fPIC into
 * libiconv.so and libZBarDecoder.so so the loads succeed on the JVM; the decoding itself is done in
 * Java by the net.sourceforge.zbar replacement (stubs/java), which hands frames on to ZXing.
 */
