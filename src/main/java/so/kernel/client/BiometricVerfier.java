package so.kernel.client;

/**
 * Plain stand-in for the fingerprint reader: this project has no biometric device, so starting and
 * stopping the verification do nothing. The password typed in the dialog is then the only check.
 */
public class BiometricVerfier {

    protected BiometricVerfier() {
    }

    public static void startBiometricPasswordDialog(int mode) {
    }

    public static void stopBiometricPasswordDialog() {
    }
}
