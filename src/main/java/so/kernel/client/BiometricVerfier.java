package so.kernel.client;

/**
 * Plain stand-in for the fingerprint reader: this project has no biometric device, so starting the
 * verification only records that a password dialog wants a finger (and in which mode) and stopping
 * clears it. The password typed in the dialog is then the only check.
 */
public class BiometricVerfier {

    private static volatile int activeMode = 0;

    protected BiometricVerfier() {
    }

    public static void startBiometricPasswordDialog(int mode) {
        activeMode = mode;
    }

    public static void stopBiometricPasswordDialog() {
        activeMode = 0;
    }
}
