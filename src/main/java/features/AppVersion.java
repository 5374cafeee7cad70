package features;

public class AppVersion {
    private String version;

    public AppVersion(String version) {
        this.version = version;
    }

    /**
     * Compares dot-separated parts as numbers, left to right, so "1.10" beats "1.9" (10 > 9).
     * Equal versions of the same length give false. A part that is not a number throws
     * NumberFormatException.
     */
    public boolean isGreaterThan(AppVersion appVersion) {
        boolean result = false;
        String[] thisVersion = version.split("\\.");
        String[] targetVersion = appVersion.version.split("\\.");
        // The longer array always goes first, so compareArrs only pads its second argument with
        // zeros.
        if (thisVersion.length >= targetVersion.length)
            result = compareArrs(thisVersion, targetVersion);
        else result = !compareArrs(targetVersion, thisVersion);
        return result;
    }

    /**
     * True only when the first array is strictly greater at the first part that differs.
     */
    private boolean compareArrs(String[] thisVersion, String[] targetVersion) {
        for (int i = 0; i < thisVersion.length; i++) {
            int thisPart = Integer.parseInt(thisVersion[i]);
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
