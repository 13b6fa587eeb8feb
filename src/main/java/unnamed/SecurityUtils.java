/*
 * Static helpers for the crypto code: provider setup, random IVs and keys, HMAC-SHA256, Base64 and
 * UTF-8 conversion, constant-time comparison, byte slicing, little-endian int packing, and a
 * device identifier built from phone and settings values. randomBytes calls initialize so the
 * security provider is installed before any random bytes are drawn.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.mivetor.anchor.security.CryptoUtils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public class SecurityUtils {
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Double-checked: the flag is set only after install returns, so if install throws, the next
     * call tries again, and the lock lets only one thread install at a time.
     */
    public static void initialize() {
        if (!initialized.get()) {
            synchronized (SecurityProviderInstaller.class) {
                if (!initialized.get()) {
                    SecurityProviderInstaller.install();
                    initialized.set(true);
                }
            }
        }
    }

    public static byte[] hmacSha256(byte[] withBytes, SecretKey key) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(key);
        // Returns the 32-byte HMAC-SHA256 tag of the input under the key.
        return hmac.doFinal(withBytes);
    }

    public static byte[] generateIv() throws NoSuchAlgorithmException {
        // 16 bytes, the AES block size.
        return randomBytes(16);
    }

    public static byte[] generateAesKey() throws NoSuchAlgorithmException {
        // 32 bytes, a 256-bit AES key.
        return randomBytes(32);
    }

    public static String toBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * SHA-256 digest of the device UUID string, computed through CryptoUtils.
     */
    public static String deviceHash(Context context) {
        String hash = CryptoUtils.digest(deviceUuid(context),
                CryptoUtils.DigestAlgorithm.SHA256,
                CryptoUtils.DigestEncoding.UTF8);
        return hash == null ? null : hash;
    }

    public static byte[] toUtf8Bytes(String string) {
        byte bytes[] = null;
        try {
            // A null string throws NullPointerException here.
            bytes = string.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e1) {}
        return bytes;
    }

    public static String deviceUuid(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        final String tmDevice, tmSerial, androidId;
        // String concatenation turns a null value into the text "null", so every hash below has a
        // string to work on.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The UUID's upper 64 bits come from the Android ID hash. The lower 64 bits are the device
        // id hash shifted into the top half, ORed with the SIM serial hash. The result is
        // uppercased with the default locale.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        deviceId = deviceId.toUpperCase(Locale.getDefault());

        return deviceId;
    }

    public static boolean constantTimeEquals(byte[] extractedMac, byte[] computedMac) {
        // Arrays of unequal length return false at once. For equal lengths every byte is compared,
        // so the time taken does not depend on where the arrays differ. Example: {1,2} against
        // {1,3} gives 0, then 2^3 = 1, so result is 1 and the answer is false.
        if (extractedMac.length != computedMac.length) { return false; }
        int result = 0;
        for (int i = 0; i < extractedMac.length; i++) {
            result |= extractedMac[i] ^ computedMac[i];
        }
        return result == 0;
    }

    public static byte[] copyRange(byte[] range, int from, int to) {
        // from is inclusive and to is exclusive, so from 2 to 5 copies indexes 2, 3 and 4. A to
        // below from throws NegativeArraySizeException.
        int size = to - from;

        byte[] newRange = new byte[size];
        System.arraycopy(range, from, newRange, 0, size);

        return newRange;
    }

    public static byte[] randomBytes(int length) throws NoSuchAlgorithmException {
        initialize();
        // Each call makes a new SHA1PRNG instance, which seeds itself because no seed is set
        // before nextBytes.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        byte[] buffer = new byte[length];
        random.nextBytes(buffer);
        return buffer;
    }


    public static int bytesToInt(byte[] data) {
        // Little-endian, so data[0] is the low byte. Only the top byte skips the 0xFF mask,
        // because shifting it by 24 drops its sign-extension bits. {1,0,0,0} gives 1, and the
        // array needs at least four bytes.
        return (data[3] << 24) | ((data[2] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
    }

    public static byte[] intToBytes(int data) {
        byte[] bytes = new byte[4];

        // Reverses bytesToInt: 258 (0x102) becomes {2,1,0,0}.
        bytes[3] = (byte) (data >> 24);
        bytes[2] = (byte) (data >> 16);
        bytes[1] = (byte) (data >> 8);
        bytes[0] = (byte) data;

        return bytes;
    }
}
