package so.swing.workers.tasks;

import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.client.ConnectionToServerImpl;
import so.kernel.client.DesktopMain;
import so.kernel.core.notary.CAUtil;
import so.swing.workers.KSwingWorker;

/**
 * Validates the X509Certificate[] chain given under "so.param.cert" with PKIX against the trusted
 * certificates of the server, without revocation checks. The result is the validator's result,
 * or the CertPathValidatorException when the chain is not valid (its cause tells an expired
 * certificate), or this task when the validation could not be run at all.
 */
public class ValidateCertTask extends KSwingWorker {

    public static final String PARAM_CERT = "so.param.cert";

    private final Hashtable<Object, Object> env;
    private final String url;

    public ValidateCertTask(Hashtable<Object, Object> env, String url) {
        this.env = env;
        this.url = url;
    }

    @Override
    public Object construct() {
        try {
            X509Certificate[] chain = (X509Certificate[]) env.get(PARAM_CERT);
            ConnectionToServerImpl connection = (ConnectionToServerImpl) DesktopMain.getConnection();
            Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
            for (X509Certificate trusted : connection.getTrustedKeyStore()) {
                anchors.add(new TrustAnchor(trusted, null));
            }
            PKIXParameters params = new PKIXParameters(anchors);
            params.setRevocationEnabled(false);
            return CertPathValidator.getInstance("PKIX").validate(CAUtil.toCertPath(chain), params);
        } catch (CertPathValidatorException e) {
            return e;
        } catch (Exception e) {
            Logger.getLogger(ValidateCertTask.class.getName()).log(Level.WARNING, url + ": " + e, e);
            return this;
        }
    }
}
