package sbgc.utils.http;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a chain only if it holds one of the given certificates, reached from the first (own)
 * certificate of the chain through valid signatures; any other chain is refused.
 */
public class X509TrustManagerOnCertificate implements X509TrustManager {
	/**
	 * Matched with X509Certificate.equals, which compares the encoded certificates.
	 */
	private final ArrayList<X509Certificate> trusted = new ArrayList<X509Certificate>();

	/**
	 * Certificates that are not X.509 are ignored.
	 */
	public X509TrustManagerOnCertificate(Collection<? extends Certificate> certificates) {
		for (Certificate certificate : certificates) {
			if (certificate instanceof X509Certificate)
				trusted.add((X509Certificate) certificate);
		}
	}

	/**
	 * Walks the chain from its first certificate. Each certificate must be signed by the next one,
	 * so the trusted certificate the walk stops at vouches for the first.
	 */
	private void check(X509Certificate[] chain) throws CertificateException {
		// A null or empty chain is always refused.
		if (chain == null || chain.length == 0)
			throw new CertificateException("Empty certificate chain");
		for (int i = 0; i < chain.length; i++) {
			if (i > 0) {
				try {
					// Every link up to chain[i] is verified before chain[i] is tested against the
					// trusted list. A bad signature is refused even when a trusted certificate
					// comes later.
					chain[i - 1].verify(chain[i].getPublicKey());
				} catch (GeneralSecurityException e) {
					throw new CertificateException("Broken certificate chain: " + e.toString());
				}
			}
			// If the first certificate is itself trusted, the walk stops here and no signature is
			// checked.
			if (trusted.contains(chain[i]))
				return;
		}
		// Only the first certificate's subject is named, whichever link the walk reached.
		throw new CertificateException("Certificate is not trusted: " + chain[0].getSubjectX500Principal());
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Clients and servers are held to the same rule.
		check(chain);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns a new array, so changing it leaves the trusted list alone.
		return trusted.toArray(new X509Certificate[trusted.size()]);
	}
}
