/*
 * Declares a key-store contract: initialise the store, wrap a Key into bytes and unwrap it back,
 * and build a Cipher for a Context; the last three may throw any Exception.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;

public interface KeyStoreHelper {

    void initKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;
    byte[] wrapKey(Key unwrappedKey) throws Exception;
    Key unwrapKey(byte[] wrappedKey) throws Exception;
    Cipher createCipher(Context context) throws Exception;

}
