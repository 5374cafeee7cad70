package features;

public class AppVersion {
    private String version;

    public AppVersion(String version) {
        this.version = version;
    }

    /**
     * Compares dot-separated parts as numbers, left to right, so "1.10" beats "1.9" (10 > 9).
     * Equal versions give false, also when one has more zero parts ("1" and "1.0"). A part that
     * is not a number throws NumberFormatException.
     */
    public boolean isGreaterThan(AppVersion appVersion) {
        return compareArrs(version.split("\\."), appVersion.version.split("\\."));
    }

    /**
     * True only when the first array is strictly greater at the first part that differs.
     */
    private boolean compareArrs(String[] thisVersion, String[] targetVersion) {
        for (int i = 0; i < Math.max(thisVersion.length, targetVersion.length); i++) {
            int thisPart = i < thisVersion.length ? Integer.parseInt(thisVersion[i]) : 0;
            // missing parts of the shorter version count as 0
            int targetPart = i < targetVersion.length ? Integer.parseInt(targetVersion[i]) : 0;
            if (thisPart > targetPart)
                return true;
            if (thisPart < targetPart)
                return false;
        }
        return false;
    }

    @Override
    public String toString() {
        return this.version;
    }
}
