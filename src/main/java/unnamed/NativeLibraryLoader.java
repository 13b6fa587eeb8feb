/*
 * Loads the app's native libraries in a fixed order, once, when this class is first initialised.
 * getInstance gives callers a way to trigger that initialisation, and the singleton itself holds
 * no state.
 */
package unnamed;

public class NativeLibraryLoader
{

  /**
   * Runs once per class loader, when the class is first used. If any library is missing or fails
   * to link, loadLibrary throws UnsatisfiedLinkError and class initialisation fails, so every
   * later use of the class fails as well.
   */
  static
  {
    // This list is the load order, so a library that needs another library's symbols when it loads
    // must come after that library.
    System.loadLibrary("gnustl_shared");
    System.loadLibrary("DRM");
    System.loadLibrary("PLCMSvcEncoder");
    System.loadLibrary("SQRStreamProcessorEncoder");
    System.loadLibrary("NALUtilities");
    System.loadLibrary("SQRBitstreamExtractor");
    System.loadLibrary("WavPack");
    System.loadLibrary("opus");
    System.loadLibrary("CryptoPP");
    System.loadLibrary("SQREncryptionController");
    System.loadLibrary("SQRDecryptionController");
    System.loadLibrary("EncoderEncrypterExtractorWrapper");
    System.loadLibrary("BoostSystem");
    System.loadLibrary("PLCMSvcDecoder");
    System.loadLibrary("SQRStreamProcessorDecoder");
    System.loadLibrary("DecrypterDecoderWrapper");
    System.loadLibrary("TextEncrypterWrapper");
    System.loadLibrary("TextDecrypterWrapper");
    System.loadLibrary("SQRSacEncoder");
    System.loadLibrary("SQRSacDecoder");
    System.loadLibrary("SQRAudioEncoder");
    System.loadLibrary("SQRAudioDecoder");
    // This name is loaded a second time. Repeated loads of a library that the same class loader
    // has already loaded are ignored.
    System.loadLibrary("CryptoPP");
    System.loadLibrary("AudioEncoderEncrypterWrapper");
    System.loadLibrary("AudioDecrypterDecoderWrapper");
    System.loadLibrary("openssl-fips");
    System.loadLibrary("jnilog");
    System.loadLibrary("curl");
    System.loadLibrary("xml-security-c");
    System.loadLibrary("OpenSSLFIPSEnabler");
    System.loadLibrary("sccrypt");
    System.loadLibrary("SQRMSSecureChorusKeyExchange");
    System.loadLibrary("SQRMSKeyExchangeWrapper");
    System.loadLibrary("yuv");
    System.loadLibrary("SQRPJSIP");
    System.loadLibrary("SQRPJSIPWrapper");
    System.loadLibrary("oqs");
    System.loadLibrary("SQRPostQuantumKeyExchange");
    System.loadLibrary("SQRPostQuantumKeyExchangeWrapper");
  }

  private static NativeLibraryLoader instance = null;

  private NativeLibraryLoader() {}

  /**
   * It is synchronized so that concurrent first callers still create a single instance.
   */
  public static synchronized NativeLibraryLoader getInstance()
  {
    if (instance == null)
    {
      instance = new NativeLibraryLoader();
    }
    return instance;
  }

}
