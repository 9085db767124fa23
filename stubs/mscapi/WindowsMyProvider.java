package mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the Windows certificate store, for machines that have none. Serves the key store
 * type "Windows-MY", which DSS's MSCAPISignatureToken opens, from a PKCS#12 file named by the
 * system property windows.my.file, with the password in windows.my.password. Registered through
 * stubs/windows-my.security; the main code never names it. Read-only, as the signing code uses it.
 */
public final class WindowsMyProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public WindowsMyProvider() {
		super("WindowsMyStandIn", 1.0, "Stand-in for the Windows-MY key store");
		put("KeyStore.Windows-MY", Store.class.getName());
	}

	public static final class Store extends KeyStoreSpi {

		private final Map<String, PrivateKeyEntry> entries = new LinkedHashMap<String, PrivateKeyEntry>();

		/**
		 * Like the Windows store, takes neither a stream nor a password: both come from the
		 * system properties.
		 */
		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			PasswordProtection protection = new PasswordProtection(System.getProperty("windows.my.password").toCharArray());
			try (InputStream file = new FileInputStream(System.getProperty("windows.my.file"))) {
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(file, protection.getPassword());
				entries.clear();
				for (String alias : Collections.list(keyStore.aliases())) {
					entries.put(alias, (PrivateKeyEntry) keyStore.getEntry(alias, protection));
				}
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		/**
		 * The store's own password unlocks the keys, so the one given is ignored.
		 */
		@Override
		public Key engineGetKey(String alias, char[] password) {
			return entries.get(alias).getPrivateKey();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return entries.get(alias).getCertificateChain();
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return entries.get(alias).getCertificate();
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(entries.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return entries.containsKey(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return entries.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public int engineSize() {
			return entries.size();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
