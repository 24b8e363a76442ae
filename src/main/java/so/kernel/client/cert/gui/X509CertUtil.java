/*
 * Maps a certificate validation outcome to one of six status codes and turns a code into a
 * localized message; each code is also the index of its message in GENERAL_MESSAGES.
 */
package so.kernel.client.cert.gui;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertificateExpiredException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;

public class X509CertUtil {
    /**
     * Order must match the status constants 0 to 5, because getGeneralMessage indexes this array
     * directly by status code.
     */
    private final static String[] GENERAL_MESSAGES = {
        /*! There is no certificate. */    
        "There is no certificate.",
        /*! X509 Certificate is self signed */
        "The certificate is self signed.",
        /*! X509 Certificate is trusted */
        "The certificate is trusted.",
        /*! X509 Certificate is not trusted. */
        "This certificate is not trusted.",
        /*! X509 Certificate is revoked. */
        "The certificate is revoked.",
        /*! X509 Certificate is expired. */    
        "The certificate is expired.",
    };
    
    public static final int MISSING_CERTIFICATE = 0;    
    public static final int SELF_SIGNED_CERTIFICATE = 1;
    public static final int TRUSTED_CA = 2;
    public static final int UNTRUSTED = 3;
    public static final int REVOKED = 4;
    public static final int EXPIRED = 5; 

    /**
     * A CertPathValidatorResult means TRUSTED_CA, unless checkSelfSigned is set and the PKIX trust
     * anchor is the certificate itself, which gives SELF_SIGNED_CERTIFICATE. A failure gives
     * REVOKED when a CRL entry is present, EXPIRED when the exception's cause is
     * CertificateExpiredException, and UNTRUSTED otherwise, including for null or unknown result
     * types.
     */
    public static int parseStatus(X509Certificate cert, Object validateResult, boolean checkSelfSigned) {        
        CertPathValidatorException ex = null;
        if((validateResult instanceof CertPathValidatorResult)) {
            if(checkSelfSigned && 
                (validateResult instanceof PKIXCertPathValidatorResult)) {
                PKIXCertPathValidatorResult rslt = (PKIXCertPathValidatorResult) validateResult;
                TrustAnchor trustAnchor = rslt.getTrustAnchor();
                X509Certificate caTrust = trustAnchor.getTrustedCert();
                if(caTrust != null && checkSelfSign(cert, caTrust)) {
                    return SELF_SIGNED_CERTIFICATE;
                }
            }
            return TRUSTED_CA;
        } else if(validateResult instanceof Object[]) {
            // The array form carries the validator exception at index 0 and any matching CRL entry
            // at index 1.
            ex = (CertPathValidatorException) ((Object[]) validateResult)[0];
            X509CRLEntry crlEntry = (X509CRLEntry) ((Object[]) validateResult)[1];
            if(crlEntry != null) {
                return REVOKED;
            }
        } else if(validateResult instanceof CertPathValidatorException) {
            ex = (CertPathValidatorException) validateResult;
        }
        if(ex != null && ex.getCause() instanceof CertificateExpiredException) {
            return EXPIRED;
        }
        return UNTRUSTED;
    }
    
    public static boolean isSelfIssue(X509Certificate cert) {
        return cert.getIssuerDN().equals(cert.getSubjectDN());
    }

    /**
     * True only when the trust anchor is the same certificate as cert, cert is not a CA
     * (getBasicConstraints returns -1), and its issuer name equals its subject name. A self-issued
     * CA certificate therefore returns false.
     */
    public static boolean checkSelfSign(X509Certificate cert, X509Certificate caTrust) {            
        if(!caTrust.equals(cert)) {
            return false;
        }
        if(cert.getBasicConstraints() == -1)
            return isSelfIssue(cert);
        return false;
    }
    
    public static String getGeneralMessage(int certStatus) {
        // A status outside 0 to 5 throws ArrayIndexOutOfBoundsException.
        return CertificateWizard.lng(GENERAL_MESSAGES[certStatus]);
    }    
    
}
