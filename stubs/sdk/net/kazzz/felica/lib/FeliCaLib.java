// Stand-in for the FeliCa command library's constants holder: only the service code type.
package net.kazzz.felica.lib;

/** FeliCa value types. */
public final class FeliCaLib {
    private FeliCaLib() {
    }

    /** A 16-bit service code. */
    public static class ServiceCode {
        private final int serviceCode;

        public ServiceCode(int serviceCode) {
            this.serviceCode = serviceCode & 0xFFFF;
        }

        public int getCode() {
            return serviceCode;
        }
    }
}
